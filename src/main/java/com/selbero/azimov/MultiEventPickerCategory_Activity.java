package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.multievent.MultiEventPickerMainTabs_F;

/**
 * The events of one catalogue category ("view all"), with one tab per sort order named in the extras.
 */
public class MultiEventPickerCategory_Activity extends MultiEventPicker_Activity {

    public static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
    public static final String KEY_ARRAY_NAMES = "KEY_ARRAY_NAMES";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedState == null) {
            MultiEventPickerMainTabs_F tabs = MultiEventPickerMainTabs_F.newInstance(
                    getIntent().getStringArrayExtra(KEY_ARRAY_NAMES));
            tabs.getArguments().putInt(EXTRA_CATEGORY, getIntent().getIntExtra(EXTRA_CATEGORY, -1));
            getSupportFragmentManager().beginTransaction().add(R.id.layout, tabs).commit();
        }
    }
}
