/*
 * Ties an UpdateManager to the user interface. A version check, or a direct call to downLoadFile,
 * leads to a confirm dialog, and accepting it starts the package download. Download progress is
 * shown in a notification, and a finished download opens the system installer. One callback object
 * receives every UpdateManager event, so all dialog, toast and notification reactions live there.
 * notifyIfLatest is set at each check and read later, when the asynchronous result arrives.
 */
package com.galdedex.splant.SystemDefinedLevel.AutoUpdateSoft;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.CustomDialog;
import com.galdedex.splant.SystemDefinedLevel.Notifications.UpdateVersionNotification;

/**
 * use for：系统升级控制
 * 附加条件：apk	
 */
public class SoftVersionManager {
	private Context mContext;
	private UpdateManager mUpdateManager;
	private UpdateVersionNotification mUpdateNotify;
	/**
	 * Read only inside checkUpdateCompleted, so the value passed to the most recent checkVersion
	 * call decides whether a "no update" result shows a toast.
	 */
	private boolean notifyIfLatest;//设置是否弹窗提示最新版本
	
	private UpdateManager.UpdateCallback updateCallback = new UpdateManager.UpdateCallback(){

		private String mUpdateTitle;//记录升级标题
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate, String updateTitle, String updateMessage) {
				//检查更新完成
				if(hasUpdate){
				//提示用户是否更新
					showUpdateDialog(updateTitle,updateMessage);
					this.mUpdateTitle = updateTitle;
				}else {
					if(SoftVersionManager.this.notifyIfLatest)
					Toast.makeText(mContext, "best new version!", Toast.LENGTH_SHORT).show();
				}
		}

		@Override
		public void downloadProgressChanged(int progress) {
			// The progress value is a whole percent from 0 to 100, computed by UpdateManager.
			mUpdateNotify.showNotifyProgress(progress);
		}

		@Override
		public void downloadCanceled() {
			Toast.makeText(mContext, "DownLoad Canceled!", Toast.LENGTH_SHORT).show();					
		}

		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if(sucess){
				mUpdateNotify.cancelNotifyProgress();
				// popInstall opens the file that UpdateManager has just saved, so it runs only on
				// the success branch.
				mUpdateManager.popInstall();
			}else{
				Toast.makeText(mContext, errorMsg.toString(), Toast.LENGTH_SHORT).show();	
			}	
		}
	};
	
	public SoftVersionManager(Context context) {
		this.mContext = context;
		// updateCallback is already set here because field initializers run before the constructor
		// body.
		mUpdateManager = new UpdateManager(context, updateCallback);
		mUpdateNotify = new UpdateVersionNotification(context);	
	}
	
	/**
	 * 将版本更新信息以对话框来显示
	 * @param title
	 * @param message
	 */
	private void showUpdateDialog(String title, String message){
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(
				mContext.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The notification starts at 0 before the request is sent, so it is
						// visible even before the first progress event.
						mUpdateNotify.showNotifyProgress(0);
						mUpdateManager.downloadPackage();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				mContext.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * 安装指定连接的升级包
	 * @param apkUrl
	 * @param title
	 * @param msg
	 */
	public void downLoadFile(String apkUrl,String title, String msg){
		mUpdateManager.setApkFileUrl(apkUrl);
		// Skips the server version check and goes straight to the confirm dialog. The URL set just
		// before decides both what is downloaded and the name the file is saved under.
		updateCallback.checkUpdateCompleted(true, title, msg);
	}
	
	/**
	 * 安装默认连接的升级包
	 * @param notifyIfLatest 是否弹窗提示最新版本
	 */
	public void checkVersion(boolean notifyIfLatest){
		// Stored before the request starts because the answer comes back later, through
		// updateCallback.
		this.notifyIfLatest = notifyIfLatest;
		mUpdateManager.checkVersion();
	}	
}
