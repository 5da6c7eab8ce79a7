/*
 * Stand-in for the LRecyclerView library (com.github.jdsjlzx): a RecyclerView with
 * pull-to-refresh at the top and load-more at the end. It draws no refresh or footer views.
 */
package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;

/**
 * A drag down of at least PULL_DP while the list is at its top calls OnRefreshListener. When the
 * last item is visible, OnLoadMoreListener is called once, until refreshComplete(int). After
 * setNoMore(true) it is not called again until the next refresh.
 */
public class LRecyclerView extends RecyclerView {
    private static final float PULL_DP = 60f;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled = true;
    private boolean noMore;
    private boolean refreshing;
    private boolean loadingMore;

    private float downY;
    private boolean downAtTop;

    public LRecyclerView(Context context) {
        super(context);
    }

    public LRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Accepted; the stand-in draws no refresh indicator. */
    public void setRefreshProgressStyle(int style) {
    }

    /** Accepted; the stand-in draws no loading footer. */
    public void setLoadingMoreProgressStyle(int style) {
    }

    /** Accepted (colour resource ids); the stand-in draws no refresh header. */
    public void setHeaderViewColor(int indicatorColor, int hintColor, int backgroundColor) {
    }

    /** Accepted (colour resource ids); the stand-in draws no loading footer. */
    public void setFooterViewColor(int indicatorColor, int hintColor, int backgroundColor) {
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /**
     * Starts a refresh as a pull would: clears "no more" and calls the refresh listener.
     */
    public void refresh() {
        if (refreshListener == null || refreshing) {
            return;
        }
        refreshing = true;
        noMore = false;
        refreshListener.onRefresh();
    }

    /**
     * Ends the current refresh or load-more, so both can start again.
     *
     * @param pageSize the caller's page size; not needed here
     */
    public void refreshComplete(int pageSize) {
        refreshing = false;
        loadingMore = false;
    }

    /**
     * true stops load-more until the next refresh.
     */
    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        if (noMore) {
            loadingMore = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downAtTop = !canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_UP:
                float pull = ev.getY() - downY;
                if (downAtTop && !canScrollVertically(-1) && pull >= PULL_DP * getResources().getDisplayMetrics().density) {
                    refresh();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy >= 0) {
            checkLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    /**
     * Calls the load-more listener when the last item (not a header) is in view and nothing is in
     * progress.
     */
    private void checkLoadMore() {
        Adapter adapter = getAdapter();
        LayoutManager manager = getLayoutManager();
        // Load-more is checked only under a LinearLayoutManager, which includes GridLayoutManager
        // as its subclass, so a StaggeredGridLayoutManager never triggers it in this stub; the
        // library's list handles staggered grids as well.
        if (loadMoreListener == null || !loadMoreEnabled || noMore || refreshing || loadingMore
                || adapter == null || !(manager instanceof LinearLayoutManager)) {
            return;
        }
        int count = adapter.getItemCount();
        int headers = adapter instanceof LRecyclerViewAdapter ? ((LRecyclerViewAdapter) adapter).getHeaderCount() : 0;
        if (count > headers && ((LinearLayoutManager) manager).findLastVisibleItemPosition() == count - 1) {
            loadingMore = true;
            loadMoreListener.onLoadMore();
        }
    }
}
