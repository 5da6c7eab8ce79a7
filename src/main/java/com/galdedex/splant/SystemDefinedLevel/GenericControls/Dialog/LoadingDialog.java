/*
 * Builds its whole layout in the constructor, so a dialog from createDialog is ready to show at
 * once. setMessage can be called before or after show, and it is what reveals the text row.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal box with a spinning progress bar and an optional message below it.
 */
public class LoadingDialog extends Dialog {

    private TextView tv_message;

    private LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close the dialog. Back still cancels it, since the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);

        // 16 dp in pixels; for example 48 at density 3.0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        // A plain ProgressBar uses the indeterminate spinning style.
        layout.addView(new ProgressBar(context));

        // The message row stays hidden until setMessage gives it a text.
        tv_message = new TextView(context);
        tv_message.setGravity(Gravity.CENTER);
        tv_message.setVisibility(View.GONE);
        layout.addView(tv_message);

        setContentView(layout);
    }

    public static LoadingDialog createDialog(Context context) {
        return new LoadingDialog(context);
    }

    public void setMessage(String message) {
        tv_message.setText(message);
        // Once shown, the row stays visible for every later call.
        tv_message.setVisibility(View.VISIBLE);
    }
}
