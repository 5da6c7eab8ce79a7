/*
 * Stand-in for the LRecyclerView library (com.github.jdsjlzx): the pull-to-refresh callback of
 * LRecyclerView.
 */
package com.github.jdsjlzx.interfaces;

/**
 * Called when the list is pulled down at its top, or when LRecyclerView.refresh() is called.
 */
public interface OnRefreshListener {
    void onRefresh();
}
