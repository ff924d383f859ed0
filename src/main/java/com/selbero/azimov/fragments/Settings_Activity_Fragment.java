/*
 * Supplies a new Settings_F instance as the fragment for the inherited navigation activity
 * fragment.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class Settings_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        return new Settings_F();
    }
}
