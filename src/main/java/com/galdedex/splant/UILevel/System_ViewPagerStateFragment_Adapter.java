/*
 * getCount and getItem read the caller's list directly, so a change to that list needs
 * notifyDataSetChanged before the pager sees it.
 */
package com.galdedex.splant.UILevel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages over the given fragment list, one fragment per page. Pages far from the current one are
 * destroyed and their state kept, so the list's fragments are added again when paged back to.
 */
public class System_ViewPagerStateFragment_Adapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;
    /**
     * The page last reported as selected; 0 until a page change is reported.
     */
    private int selectedItem = 0;

    public System_ViewPagerStateFragment_Adapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the list's own instance, not a new fragment.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }
}
