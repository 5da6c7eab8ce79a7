/*
 * Stand-in for the RollViewPager library (com.jude.rollviewpager): the page indicator of
 * RollPagerView, a row of coloured dots.
 */
package com.jude.rollviewpager.hintview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One dot per page; the current page's dot has the focus colour, the others the normal colour.
 */
public class ColorPointHintView extends LinearLayout {
    private static final int DOT_DP = 6;

    private final int focusColor;
    private final int normalColor;
    private int current;

    /**
     * @param focusColor  colour value (not a resource id) of the current page's dot
     * @param normalColor colour value of the other dots
     */
    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
        this.focusColor = focusColor;
        this.normalColor = normalColor;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Shows count dots. */
    public void setCount(int count) {
        removeAllViews();
        int size = Math.round(DOT_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            addView(dot, params);
        }
        setCurrent(current);
    }

    /** Marks the dot of the given page. */
    public void setCurrent(int position) {
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? focusColor : normalColor);
            getChildAt(i).setBackground(shape);
        }
    }
}
