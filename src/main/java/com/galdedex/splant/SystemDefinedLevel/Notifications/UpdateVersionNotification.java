/*
 * Shows download progress in a full-screen popup that holds a progress bar and a close button.
 * Callers feed progress values to showNotifyProgress. The popup opens on the call with value 0,
 * and later values only move the bar. The close button and cancelNotifyProgress both dismiss the
 * popup.
 */
package com.galdedex.splant.SystemDefinedLevel.Notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.galdedex.splant.R;

public class UpdateVersionNotification {
    private final PopupWindow popupWindow;
    private View contentView;
    private Button btn_closeProgressNotify;
    private ProgressBar pro_downLoadFile;

    public UpdateVersionNotification(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.system_download_popwindow, null);
        // The last argument makes the popup focusable, so it takes input while it is shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        pro_downLoadFile = contentView.findViewById(R.id.pro_downLoadFile);
        btn_closeProgressNotify = contentView.findViewById(R.id.btn_closeProgressNotify);
        btn_closeProgressNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    public void showNotifyProgress(int value) {
        // Only a value of exactly 0 opens the popup. A progress sequence that never passes 0 never
        // shows it, and a second 0 calls show again.
        if (value == 0 && popupWindow != null) {
            popupWindow.showAsDropDown(contentView);
        }
        if (pro_downLoadFile != null) {
            pro_downLoadFile.setProgress(value);
        }
    }

    public void cancelNotifyProgress() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
