/*
 * Converts dp to px by the screen density, adding 0.5 before the int cast to round: 5 dp at
 * density 1.5 is 7.5 + 0.5, giving 8 px.
 */
package com.galdedex.splant.SystemDefinedLevel.Utils;

import android.content.Context;

/**
 * Unit conversions for sizes.
 */
public class System_Dimen_Util {

    /**
     * @return dpValue dip in pixels of context's screen, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
