/*
 * The Builder collects a fragment manager, a listener, an initial date and a theme. show packs the
 * date and theme into fragment arguments and hands the listener to a new PickerDialogFragment,
 * which builds its pickers and buttons in code. Arguments survive a system re-creation but the
 * listener field does not, so the fragment checks it in onCreate. Results come back only through
 * the listener's two callbacks.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.DateTimeSelceted;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.galdedex.splant.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a dialog for picking a date and/or a time, made by its Builder. The pages shown follow
 * DateTimeSet at the moment the dialog is built: a DatePicker for DATE, a TimePicker for TIME.
 * OK reports the picked date to the listener; Cancel or Back reports the cancellation.
 */
public class SlideDateTimePicker {

    /**
     * The shown fragment's tag in the fragment manager.
     */
    private static final String TAG = "SlideDateTimePicker";

    private FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private int theme;

    /**
     * Values are copied at build time, so later builder calls do not change this picker.
     */
    private SlideDateTimePicker(Builder builder) {
        this.fragmentManager = builder.fragmentManager;
        this.listener = builder.listener;
        this.initialDate = builder.initialDate;
        this.theme = builder.theme;
    }

    public void show() {
        // Only values a Bundle can hold go in here. The listener cannot, so it is set on the
        // fragment directly below.
        Bundle args = new Bundle();
        // Without an initial date the pickers start at the current time.
        args.putLong("initialDate", initialDate != null ? initialDate.getTime() : System.currentTimeMillis());
        args.putInt("theme", theme);

        PickerDialogFragment dialogFragment = new PickerDialogFragment();
        dialogFragment.setArguments(args);
        // Set before show, so onCreate finds it on this instance.
        dialogFragment.listener = listener;
        dialogFragment.show(fragmentManager, TAG);
    }

    /**
     * fragmentManager is required. Set a listener before show, because both OK and Cancel call it.
     */
    public static class Builder {
        private FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;
        private int theme;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * null makes the pickers start at the moment show is called.
         */
        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        /**
         * 1 gives a dark dialog, any other value a light one.
         */
        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    /**
     * The dialog itself. The listener cannot be kept across a re-creation by the system, so a
     * re-created instance closes itself at once instead of showing a dialog nobody listens to.
     */
    public static class PickerDialogFragment extends DialogFragment {

        private SlideDateTimeListener listener;
        private Calendar calendar;
        private DatePicker datePicker;
        private TimePicker timePicker;

        /**
         * The system needs a public no-argument constructor to re-create the fragment; an instance
         * made that way has no listener.
         */
        public PickerDialogFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read from the arguments so that a re-created fragment keeps its theme.
            int theme = getArguments().getInt("theme");
            setStyle(STYLE_NO_TITLE, theme == 1 ? android.R.style.Theme_Holo_Dialog
                    : android.R.style.Theme_Holo_Light_Dialog);
            if (listener == null) {
                // With no dialog window, nothing is shown. The state-loss variant lets the
                // dismissal go through even after the activity has saved its state.
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Rebuilt from the stored milliseconds every time the view is created, so a re-created
            // view starts again from the initial date.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getArguments().getLong("initialDate"));

            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            // Each DATE position adds a DatePicker and any other type adds a TimePicker, stacked
            // in that order.
            for (int position = 0; position < DateTimeSet.getCount(); position++) {
                if (DateTimeSet.getDateTimeType(position) == DateTimeSet.DateTimeType.DATE) {
                    datePicker = new DatePicker(inflater.getContext());
                    // Shows the spinners only, with no month calendar.
                    datePicker.setCalendarViewShown(false);
                    // Calendar months and DatePicker months are both 0-based, so they pass
                    // straight through. With a null listener, the values are read only when OK is
                    // pressed.
                    datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), null);
                    layout.addView(datePicker);
                } else {
                    timePicker = new TimePicker(inflater.getContext());
                    timePicker.setIs24HourView(DateFormat.is24HourFormat(inflater.getContext()));
                    // Takes the hour as 0 to 23, whatever the display format.
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                    layout.addView(timePicker);
                }
            }

            LinearLayout ll_buttons = new LinearLayout(inflater.getContext());
            ll_buttons.setOrientation(LinearLayout.HORIZONTAL);

            Button btn_cancel = new Button(inflater.getContext());
            btn_cancel.setText(R.string.system_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through onCancel, like Back.
                    getDialog().cancel();
                }
            });
            // Width 0 with weight 1 splits the row evenly between the two buttons.
            ll_buttons.addView(btn_cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button btn_ok = new Button(inflater.getContext());
            btn_ok.setText(R.string.system_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fields without a page keep the initial date's values.
                    if (datePicker != null) {
                        // set(year, month, day) leaves the hour and minute untouched. Seconds and
                        // milliseconds always stay those of the initial date, or of the moment
                        // show ran.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    }
                    if (timePicker != null) {
                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    }
                    listener.onDateTimeSet(calendar.getTime());
                    // dismiss does not go through onCancel, so OK reports once and never as a
                    // cancellation.
                    dismiss();
                }
            });
            ll_buttons.addView(btn_ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            layout.addView(ll_buttons);
            return layout;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Reached from the Cancel button and from Back.
            listener.onDateTimeCancel();
        }
    }
}
