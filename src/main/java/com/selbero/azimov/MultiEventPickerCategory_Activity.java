package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.multievent.MultiEventPickerCategoryTabs_F;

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
            Bundle args = new Bundle();
            args.putStringArray(KEY_ARRAY_NAMES, getIntent().getStringArrayExtra(KEY_ARRAY_NAMES));
            args.putInt(EXTRA_CATEGORY, getIntent().getIntExtra(EXTRA_CATEGORY, -1));
            MultiEventPickerCategoryTabs_F tabs = new MultiEventPickerCategoryTabs_F();
            tabs.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.layout, tabs).commit();
        }
    }
}
