/*
 * Stand-in for the LRecyclerView library (com.github.jdsjlzx): a header view made from a layout
 * resource, added to a list with LRecyclerViewAdapter.addHeaderView(View).
 */
package com.github.jdsjlzx.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that inflates the given layout into itself.
 */
public class CommonHeader extends RelativeLayout {

    public CommonHeader(Context context, int layoutRes) {
        super(context);
        inflate(context, layoutRes, this);
    }
}
