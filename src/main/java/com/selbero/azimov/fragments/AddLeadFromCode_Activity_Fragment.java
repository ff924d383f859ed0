package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment which renders the add lead from code fragment.
 */
public class AddLeadFromCode_Activity_Fragment extends Navigation_Activity_Fragment {
    /**
     * The navigation activity fragment shows the add-from-code screen as its content.
     */
    @Override
    protected Fragment getFragment(){
        return new AddLeadFromCode_F();
    }
}
