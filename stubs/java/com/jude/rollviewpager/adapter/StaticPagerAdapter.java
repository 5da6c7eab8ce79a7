/*
 * Stand-in for the RollViewPager library (com.jude.rollviewpager): a PagerAdapter whose pages
 * come from getView(ViewGroup, int).
 */
package com.jude.rollviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses make the view of each page; this class adds it to and removes it from the pager.
 */
public abstract class StaticPagerAdapter extends PagerAdapter {

    /** Returns a new view for the page at position. */
    public abstract View getView(ViewGroup container, int position);

    @Override
    public abstract int getCount();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
