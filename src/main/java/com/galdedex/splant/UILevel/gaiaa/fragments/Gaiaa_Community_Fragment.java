/*
 * onCreateView returns a new empty FrameLayout built on the inflater's context, so no layout
 * resource is inflated and nothing is attached to container.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The community tab. Its content is the shop page that the main screen opens in a browser when
 * the tab is chosen, so the tab itself shows an empty page.
 */
public class Gaiaa_Community_Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
