/*
 * Stand-in for the MaterialRefreshLayout library (com.cjj): the callbacks of
 * MaterialRefreshLayout.
 */
package com.cjj;

/**
 * Callers subclass it anonymously and override both methods.
 */
public abstract class MaterialRefreshListener {

    /** Called on the main thread when the layout is pulled down. */
    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    /** Never called by the stand-in, which has no pull-up. */
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
    }
}
