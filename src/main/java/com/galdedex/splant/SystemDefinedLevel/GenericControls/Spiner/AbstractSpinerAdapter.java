/*
 * Keeps its own list, filled by refreshData, and serves it to the spinner as plain text rows.
 * Subclasses reach the context through mContext.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the items of a spinner's drop-down, one text row each (the item's toString()).
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {
    protected Context mContext;
    private List<T> mObjects = new ArrayList<>();

    public AbstractSpinerAdapter(Context context) {
        mContext = context;
    }

    public void refreshData(List<T> objects) {
        mObjects.clear();
        // Items are copied into the adapter's own list, so later changes to the caller's list show
        // only after the next refresh.
        mObjects.addAll(objects);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is refreshed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView. String.valueOf shows a null item as
        // "null".
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        textView.setText(String.valueOf(getItem(position)));
        return textView;
    }
}
