/*
 * Holds the items in its own ArrayList and keeps a map from view type to layout. RecyclerView asks
 * getItemViewType for a position, creates a SuperViewHolder from the layout registered for that
 * type, and leaves binding to the subclass's onBindItemHolder. The subclass looks the position up
 * in mDataList itself. Every method that changes the list ends with notifyDataSetChanged, which
 * rebinds all rows.
 */
package com.galdedex.splant.SystemDefinedLevel.LRecyclerview.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.galdedex.splant.SystemDefinedLevel.LRecyclerview.bean.MultiItemEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over its own list of items, with one item layout per view type. An
 * item that is a MultiItemEntity gives its view type by getItemType(); any other item is type 0.
 * Subclasses register their layouts with addItemType and fill a row in onBindItemHolder.
 */
public abstract class BaseMultiAdapter<T> extends RecyclerView.Adapter<SuperViewHolder> {

    protected Context mContext;
    protected List<T> mDataList = new ArrayList<>();
    /**
     * Every type an item can report must be registered before the list is shown, since
     * SparseIntArray.get returns 0 for a missing key.
     */
    private SparseIntArray layouts = new SparseIntArray();

    public BaseMultiAdapter(Context context) {
        mContext = context;
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    public int getItemViewType(int position) {
        T item = mDataList.get(position);
        if (item instanceof MultiItemEntity) {
            return ((MultiItemEntity) item).getItemType();
        }
        return 0;
    }

    @Override
    public SuperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with parent for layout params but attachToRoot false, as RecyclerView attaches
        // the row itself.
        return new SuperViewHolder(LayoutInflater.from(mContext).inflate(layouts.get(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(SuperViewHolder holder, int position) {
        onBindItemHolder(holder, position);
    }

    public abstract void onBindItemHolder(SuperViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Returns the live list, not a copy; a caller that changes it through this reference must send
     * the notify call itself.
     */
    public List<T> getDataList() {
        return mDataList;
    }

    /**
     * Replaces the items by a copy of the given ones.
     */
    public void setDataList(Collection<T> list) {
        mDataList.clear();
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    public void addAll(Collection<T> list) {
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }
}
