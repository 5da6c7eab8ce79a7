/*
 * Fetches a JSON version file from the server and compares its versionCode with the installed one.
 * It then downloads the APK to external storage and hands it to the system installer, reporting
 * each stage through UpdateCallback. Both URLs are built from the shared server address at
 * construction, and setApkFileUrl can later replace the APK URL and its save name. downloadPackage
 * sets savefolder, which popInstall and silentInstall read afterwards, so a download must come
 * before either install path. All network work goes through one AsyncHttpClient, whose handlers
 * call back asynchronously.
 */
package com.galdedex.splant.SystemDefinedLevel.AutoUpdateSoft;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.AutoStartApp.StartReceiver;
import com.galdedex.splant.SystemDefinedLevel.FilesManager.FilesManager;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * use for：用于“更新版本信息文件”与apk文件下载与安装
 */
public class UpdateManager {
	/**
	 * Holds the instance handed out by getInstance. Being volatile lets the double-checked lock
	 * see a fully built object.
	 */
	private static volatile UpdateManager mUpdateManager;
	private Context mContext;
	private UpdateCallback callback;
	/**
	 * Not final: setApkFileUrl overwrites it with the last path segment of a new URL. Because it
	 * is static, the new name is shared by every UpdateManager.
	 */
	private static String UPDATE_SAVENAME = "swll-gaiaa.apk";
	private final static String UPDATE_CHECKSVRURL = "app/android/phone/update_verson.txt";//APK检查更新服务器地址
	private final static String UPDATEFILE_DOWNDIR = "app/android/phone/";//APK更新服务器地址
	private String updateVersionFileSrc = "";
	private String apkFileUrl = "";
	private String savefolder = "";
	private FileAsyncHttpResponseHandler mFileAsyncHttpResponseHandler;
	private AsyncHttpClient client;
	/**
	 * Only the first call's context and callback are used. Later calls return that same instance
	 * and ignore their arguments.
	 */
	public static UpdateManager getInstance(Context context,UpdateCallback callback){
		if(mUpdateManager==null){
			synchronized (UpdateManager.class) {
				if(mUpdateManager==null){
					mUpdateManager = new UpdateManager(context, callback);
				}
			}
		}
		return mUpdateManager;
	}
	
	public UpdateManager(Context context,UpdateCallback callback){
		this.mContext = context;
		this.callback = callback;
		initFileUrls();
		client = new AsyncHttpClient();
	}

	private void initFileUrls(){
		// With server address S, the APK URL becomes S + "/app/android/phone/" + save name, and
		// the version file is at S + "/app/android/phone/update_verson.txt".
		apkFileUrl = sPlantAsyncHttpClient.getInstance().getServerUrl() + "/" + UPDATEFILE_DOWNDIR + UPDATE_SAVENAME;
		updateVersionFileSrc = sPlantAsyncHttpClient.getInstance().getServerUrl() + "/" + UPDATE_CHECKSVRURL;
	}
	
	/**
	 * Parses a JSON body with versionCode, versionName and versionInfo. A missing key or invalid
	 * JSON throws JSONException, which is routed to onFailure, so the user sees the same
	 * connection-failure toast as for a network error.
	 */
	TextHttpResponseHandler downLoadVersionFileHandler = new TextHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			Toast.makeText(mContext,
					mContext.getString(R.string.system_connectserver_failurestate_txt),
					Toast.LENGTH_SHORT).show();	

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			try {
				if (statusCode == 200) {
					JSONObject versionObj = new JSONObject(responseString);
					int newVersionCode = versionObj.getInt("versionCode");
					String newVersionName = versionObj.getString("versionName");
					String newVersionInfo = versionObj.getString("versionInfo");
					int curVersionCode = System_Util.getVersionCode(mContext);
					boolean hasUpdate = false;
					// Only a strictly larger code counts. A server code of 12 against an installed
					// 12 means no update, while 13 means one. The name and info become the dialog
					// title and message.
					if(newVersionCode>curVersionCode){
						hasUpdate = true;
					}
					callback.checkUpdateCompleted(hasUpdate,newVersionName,newVersionInfo);
				} else {
					// Any status other than 200 is treated as a failure, with a null throwable.
					onFailure(statusCode, headers, responseString,null);}
				} catch (JSONException e) {
					onFailure(statusCode, headers, responseString,null);
					e.printStackTrace();
				}
			}
	};

	/**
	 * 检查APK更新信息
	 */
	public void checkVersion(){
		// The version file is decoded as GBK, so non-ASCII text in versionInfo must be stored in
		// that charset on the server.
		downLoadVersionFileHandler.setCharset("GBK");
		client.get(updateVersionFileSrc, downLoadVersionFileHandler);
	}
	
	
	/**
	 * 下载最新安装包
	 */
	public void downloadPackage(){
		// When no external storage is mounted, nothing happens: no request is sent and no callback
		// fires.
		String sdCardPath = FilesManager.getSDcardPath();
		if(sdCardPath!=null){
			savefolder = sdCardPath;
			String saveFileSrc = savefolder + "/" +UPDATE_SAVENAME;
			File downLoadFile = new File(saveFileSrc);
			try {
				// createNewFile returns false without error when the file exists, so a leftover
				// package does not stop the download.
				downLoadFile.createNewFile();
			} catch (IOException e1) {
				callback.downloadCompleted(false, "createNewFileFailure");
				return;
			}
		
        mFileAsyncHttpResponseHandler = new FileAsyncHttpResponseHandler(
                 downLoadFile) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				callback.downloadCompleted(false, "downLoadFailure");					
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if(statusCode == 200){
				callback.downloadCompleted(true, "downLoadSuccess");
				}else{
					onFailure(statusCode, headers, null, file);
				}
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// An unknown total of 0 or less yields 0. For example, 512000 of 2048000 bytes
				// gives 0.25, which becomes progress 25.
				double p = totalSize > 0 ? (double) bytesWritten/totalSize : 0;
				int progress = (int) (p*100);
				callback.downloadProgressChanged(progress);
			}

			@Override
			public void onRetry(int retryNo) {
				super.onRetry(retryNo);
			}
                 };
        client.get(apkFileUrl, mFileAsyncHttpResponseHandler);
		}
	}
	
	/**
	 * 设置从外部获得的apk下载地址，以代替默认地址
	 * @param apkUrl 从外部获得的apk下载地址
	 */
	public void setApkFileUrl(String apkUrl){
		apkFileUrl = apkUrl;
		// For example, a URL ending in "/files/app-2.apk" makes the save name "app-2.apk", which
		// downloadPackage and popInstall then use.
		UPDATE_SAVENAME = apkFileUrl.substring(apkFileUrl.lastIndexOf("/")+1);
	}
	
	public void cancelDownLoad() {
		callback.downloadCanceled();
	}

	/**
	 * 弹出apk安装窗口
	 */
	public void popInstall(){		
		// Rebuilds the path from savefolder and the current save name. It matches the file
		// downloadPackage wrote only if setApkFileUrl was not called in between.
		File f = new File(savefolder,UPDATE_SAVENAME);		
		Intent intent = new Intent(Intent.ACTION_VIEW); 		
		intent.setAction(Intent.ACTION_VIEW);    
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        // NEW_TASK is required because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        String type = getMIMEType(f);//获取文件的Mimetype
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本大于等于7.0
            // 通过FileProvider创建一个content类型的Uri
            Uri uri = FileProvider.getUriForFile(mContext, "com.galdedex.splant.fileprovider", f);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, type);
        } else {//7.0以下
        	   intent.setDataAndType(Uri.fromFile(f), type);
        }     
        mContext.startActivity(intent); 
	}
	
	/**
	 * 获得文件的MIMEType
	 * @param file    输入文件
	 * @return 文件的MIMEType字符串
	 */
	public  String getMIMEType(File file) {
        String fName = file.getName();
        /* 取得扩展名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
	    }
	
	/**
	 * Implemented by the caller. checkUpdateCompleted runs once per version check, and
	 * downloadCompleted runs once per download with a short status text.
	 */
	public interface UpdateCallback{
		void checkUpdateCompleted(Boolean hasUpdate, String updateTitle, String updateMessage);
		void downloadProgressChanged(int progress);
		void downloadCanceled();
		void downloadCompleted(Boolean sucess, CharSequence errorMsg);
	}
	
	private String cmd_install = "pm install -r ";//apk 安装命令
	private String cmd_uninstall = "pm uninstall ";//apk 卸载命令	
	
	public void silentInstall() {

		String apkfilePath = savefolder + "/" +UPDATE_SAVENAME;
		// For example, "pm install -r /storage/.../name.apk". The -r flag reinstalls over the
		// existing app and keeps its data.
		String cmd = cmd_install + apkfilePath;//apk 安装命令
		excuteSuCMD(cmd);	
	}
	
	/**
	 * Runs cmd inside a su shell and returns the shell's exit value. If starting the shell or
	 * writing to it throws, it returns -1.
	 */
	protected int excuteSuCMD(String cmd) {
			int relValue = -1;
			Process process = null;
			try {
				process = Runtime.getRuntime().exec("su");				 // 获取root权限
				DataOutputStream dos = new DataOutputStream(process.getOutputStream());
				// Exported in the same shell session, so the setting applies to the command
				// written next.
				dos.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n");
				dos.writeBytes(cmd+"\n");//安装指令
				dos.flush();
				dos.writeBytes("exit\n");
				dos.flush();
				// Blocks the calling thread until the shell exits after the "exit" line.
				process.waitFor();
				relValue = process.exitValue();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Ends the process and closes its streams.
				if (process != null) {
					process.destroy();
				}
		}		
			return relValue;
	}	
	
	 /**
	  * Schedules a broadcast to StartReceiver with action "install_and_start", 30 seconds from
	  * now, waking the device if it is asleep. Calling again with the same request code 0 replaces
	  * the pending alarm.
	  */
	 public void setAutoStart(Context context) {
	        Intent intent = new Intent(context,StartReceiver.class);
	        intent.setAction("install_and_start");
	        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+30*1000, sender);
	    }
}
