/*
 * Stand-in for the AutoLayout library (com.ibalife.ibashop.autolayout): a LinearLayout. The
 * stand-in does not scale sizes to a design screen; sizes are used as given.
 */
package com.ibalife.ibashop.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A plain LinearLayout with its own LayoutParams type.
 */
public class AutoLinearLayout extends LinearLayout {

    public AutoLinearLayout(Context context) {
        super(context);
    }

    public AutoLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * LinearLayout.LayoutParams; MATCH_PARENT and setMargins are inherited.
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
