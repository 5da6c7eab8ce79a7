package com.galdedex.splant.SystemDefinedLevel.GenericControls.DateTimeSelceted;

import java.util.Date;

/**
 * SlideDateTimeListener is notified when a date is selected or the selection is cancelled.
 */
public abstract class SlideDateTimeListener {
    /**
     * Called when a date is selected.
     * @param date The date and time selected by the user.
     */
    public abstract void onDateTimeSet(Date date);
    /**
     * Called when the user cancels the selection.
     */
    public void onDateTimeCancel() {}
}
