/*
 * Caches child lookups per row, so repeated binds of a recycled row skip the view-tree search;
 * getView casts the found view to whatever type the call site expects.
 */
package com.galdedex.splant.SystemDefinedLevel.LRecyclerview.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * A ViewHolder that looks up the item's child views by id and keeps each one it found.
 */
public class SuperViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> childViews = new SparseArray<>();

    public SuperViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View childView = childViews.get(id);
        if (childView == null) {
            // An id not in the row gives null, which is stored and so looked up again on the next
            // call.
            childView = itemView.findViewById(id);
            childViews.put(id, childView);
        }
        return (T) childView;
    }
}
