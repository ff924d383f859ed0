package com.selbero.azimov.interfaces;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.pojo.Nav;

/**
 * A fragment of the app: it knows its navigation, title, placement in the dual panel
 * and can consume back presses.
 */
public interface AzimovFragment extends OnBackPressListener {

    Nav getNav();

    FragmentActivity getActivity();

    CharSequence getTitle();

    Context getApplicationContext();

    FragmentPlacement getFragmentPlacement();

    /**
     * @return the fragment to show in the right drawer, or null
     */
    Fragment getRightDrawer();
}
