/*
 * The Builder collects texts and button listeners, and create builds the views in code: a column
 * with an optional title and message above a row of at most two buttons. Each create call makes a
 * new dialog with its own views, so one builder can produce several dialogs.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message box with a title, a message and up to two buttons, made by its Builder.
 */
public class CustomDialog extends Dialog {

    private CustomDialog(Context context) {
        // The title feature must be removed before any content is set, and create sets the content
        // only after this constructor returns.
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        /**
         * Used for string resources and for every view the dialog builds.
         */
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * Either listener may be null; that button then only dismisses the dialog.
         */
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Resolves the resource at once, using the resources of context at this moment.
         */
        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        /**
         * A null text leaves the button out, even if a listener is given.
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Builds the dialog. A button whose text was never set is left out. Each button hands the
         * dialog itself to its listener, which decides whether to dismiss it; a button without a
         * listener just dismisses it.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // 16 density-independent pixels converted to device pixels: at density 2.0 this is 32.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);

            if (title != null) {
                TextView tv_title = new TextView(context);
                tv_title.setText(title);
                // The size is in sp, the default unit of setTextSize.
                tv_title.setTextSize(18);
                tv_title.setPadding(0, 0, 0, padding);
                layout.addView(tv_title);
            }

            if (message != null) {
                TextView tv_message = new TextView(context);
                tv_message.setText(message);
                tv_message.setPadding(0, 0, 0, padding);
                layout.addView(tv_message);
            }

            LinearLayout ll_buttons = new LinearLayout(context);
            ll_buttons.setOrientation(LinearLayout.HORIZONTAL);
            // END pushes the buttons to the trailing edge. The negative button is added first, so
            // it sits before the positive one.
            ll_buttons.setGravity(Gravity.END);
            if (negativeButtonText != null) {
                // which is BUTTON_NEGATIVE here, so a listener shared by both buttons can tell
                // them apart.
                ll_buttons.addView(makeButton(dialog, negativeButtonText, negativeButtonClickListener,
                        DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveButtonText != null) {
                ll_buttons.addView(makeButton(dialog, positiveButtonText, positiveButtonClickListener,
                        DialogInterface.BUTTON_POSITIVE));
            }
            layout.addView(ll_buttons);

            // The whole view tree built above is the content; no layout resource is used.
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * The parameters are final because the click listener below captures them.
         */
        private Button makeButton(final CustomDialog dialog, String text,
                                  final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener that does not dismiss leaves the dialog open, so it can check
                    // input first.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }
    }
}
