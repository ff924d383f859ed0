/*
 * Hosts a PID details screen whose fragment class comes from configuration, attaching it to
 * R.id.layout on first creation with the launch intent's extras as its arguments and copying those
 * extras into the saved state.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.PidDetails_F;
import com.selbero.azimov.util.Util;

/**
 * Activity showing PID details
 *
 */
public class PidDetails_Activity extends MultiEventPicker_Activity {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a duplicate.
        if (savedState == null && getIntent() != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment f = getContentFragment();
            // If the intent carries no extras, the fragment receives null arguments.
            f.setArguments(getIntent().getExtras());
            ft.add(R.id.layout, f);
            ft.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // retrieve all data to bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Copies the intent extras into the saved state next to the framework's own entries.
            outState.putAll(extras);
        }
    }

    /**
     * Get the class to be used for the content fragment. Configurable via
     * CONFIG_pid_details_fragment_class
     * 
     * @return
     */
    public static Fragment getContentFragment() {
        return Util.getFragmentFromString(Settings.getString("CONFIG_pid_details_fragment_class"), PidDetails_F.class);
    }
}
