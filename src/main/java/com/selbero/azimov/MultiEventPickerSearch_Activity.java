package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.MultiEventSearchList_F;

/**
 * Search over the event catalogue of the multi-event picker.
 */
public class MultiEventPickerSearch_Activity extends MultiEventPicker_Activity {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedState == null) {
            MultiEventSearchList_F fragment = new MultiEventSearchList_F();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment).commit();
        }
    }
}
