/*
 * Couples a ProgressDialog to a background job. The dialog is shown on the calling thread and the
 * job runs on a new plain thread. The handler brings the dismissal back to its own thread.
 */
package com.galdedex.splant.UILevel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Helpers for the Bluetooth screens.
 */
public class System_Bluetooth_SamplesUtils {

    /**
     * Shows an indeterminate progress dialog with the message and runs work on a new thread. When
     * work returns, the dialog is dismissed through handler; dismissListener is called on every
     * dismissal, including a cancel by Back when cancelable is true.
     */
    public static void indeterminate(Context context, final Handler handler, String message,
                                     final Runnable work, DialogInterface.OnDismissListener dismissListener,
                                     boolean cancelable) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, message, true, cancelable);
        progressDialog.setOnDismissListener(dismissListener);
        // Cancelling the dialog does not stop work; the thread runs it to the end either way.
        new Thread() {
            @Override
            public void run() {
                work.run();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a cancel by Back the dialog is already gone, so the check keeps
                        // dismiss from running a second time.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }.start();
    }
}
