/*
 * Stand-in for the MaterialRefreshLayout library (com.cjj): a pull-to-refresh layout. The
 * support library's SwipeRefreshLayout does the work; like it, this layout holds one child.
 */
package com.cjj;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A pull down calls MaterialRefreshListener.onRefresh(this); finishRefresh() hides the spinner.
 */
public class MaterialRefreshLayout extends SwipeRefreshLayout {

    /**
     * Here the stock SwipeRefreshLayout spinner shows, while the library's layout is a FrameLayout
     * that draws its own header.
     */
    public MaterialRefreshLayout(Context context) {
        super(context);
    }

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaterialRefreshListener(final MaterialRefreshListener listener) {
        setOnRefreshListener(listener == null ? null : new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(MaterialRefreshLayout.this);
            }
        });
    }

    /** Ends the refresh and hides the spinner. */
    public void finishRefresh() {
        setRefreshing(false);
    }
}
