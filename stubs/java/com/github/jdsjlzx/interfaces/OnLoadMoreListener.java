/*
 * Stand-in for the LRecyclerView library (com.github.jdsjlzx): the load-more callback of
 * LRecyclerView.
 */
package com.github.jdsjlzx.interfaces;

/**
 * Called once when the last item comes into view, until LRecyclerView.refreshComplete(int).
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
