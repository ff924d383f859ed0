/*
 * Tab pager for the event picker. Its tab titles arrive as a string array in the fragment
 * arguments, so it must be built through `newInstance`. When a page is selected, its title is
 * compared with the my-events label. If no sync token is stored, the attendee login screen opens
 * on top. The same titles and the activity context feed the pager adapter, which builds one
 * fragment per title.
 */
package com.selbero.azimov.multievent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AbsTabsPager_F;
import com.selbero.azimov.services.Sync;

/**
 * Use this when we have multiple tabs showing: all events, my events, most recent
 */
public class MultiEventPickerMainTabs_F extends AbsTabsPager_F {

    protected static final String KEY_ARRAY_NAMES = "KEY_ARRAY_NAMES";

    protected String[] mTabNames;

    protected Context mContext;

    /**
     * New instance.
     */
    public static MultiEventPickerMainTabs_F newInstance(String[] names) {
        Bundle b = new Bundle();
        b.putStringArray(KEY_ARRAY_NAMES, names);

        MultiEventPickerMainTabs_F f = new MultiEventPickerMainTabs_F();
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `getArguments()` is null when the fragment was created without `newInstance`, and this
        // line would then throw.
        mTabNames = getArguments().getStringArray(KEY_ARRAY_NAMES);
        mContext = getActivity();
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // The position indexes the same array the adapter uses for its pages, so titles and pages
        // stay aligned.
        String name = mTabNames[position];

        // The match ignores case against the localized label. The tab still switches, and the
        // login activity simply opens above it.
        if (name.equalsIgnoreCase(getString(R.string.multievent_picker_main_my_events))) {
            String token = Sync.getToken(mContext);
            if (TextUtils.isEmpty(token)) {
                Intent intent = new Intent(getActivity(), AttendeeAuthentication_Activity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected PagerAdapter getNewPagerAdapter() {
        // This relies on `onCreate` having already set `mTabNames` and `mContext`. Otherwise the
        // adapter gets nulls.
        return new MultiEventPickerPagerAdapter(getFragmentManager(), mTabNames, mContext);
    }

}
