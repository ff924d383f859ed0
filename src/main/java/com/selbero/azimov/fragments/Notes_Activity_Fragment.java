/*
 * Shows a paged, tabbed set of note lists with a bottom bar above them. The tabs come from the
 * "CONFIG_note_tabs" JSON setting, or from a built-in default of four tabs when that setting is
 * absent. onCreate builds mTabConfig, and onCreateView inflates the layout and keeps the pager.
 * onViewCreated then attaches the adapter and tab strip, and starts a note sync if an attendee is
 * logged in. The adapter reads mTabConfig for every title, count and page, so it relies on
 * onCreate having run first, which the fragment lifecycle guarantees before onViewCreated.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.json.TabConfig;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.view.PagerSlidingTabStrip;

import org.json.JSONArray;

public class Notes_Activity_Fragment extends Navigation_Activity_Fragment {

    /**
     * Tab definitions parsed in onCreate; the inner adapter reads them for every title, count and
     * page it builds.
     */
    private TabConfig mTabConfig;
    /**
     * Pager found in onCreateView and given its adapter in onViewCreated, so it is null before the
     * view exists.
     */
    private ViewPager mViewPager;

    public Notes_Activity_Fragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View lyoFragment = inflater.inflate(R.layout.fragment_tabstrip_pager, null);

        displayBottomBar(lyoFragment);
        mViewPager = (ViewPager) lyoFragment.findViewById(R.id.view_pager);

        return lyoFragment;
    }

    /**
     * Styles the bar and adds an "export all notes" item only when the global setting allows it;
     * when the setting is unset the default is true, so the item appears.
     */
    protected void displayBottomBar(View lyoFragment) {
        LinearLayout linBottomBar = (LinearLayout) lyoFragment.findViewById(R.id.lin_bottom_bar);
        BottomBarUtil.styleBottomBar(linBottomBar);

        boolean enabledGlobal = Settings.getBoolean("CONFIG_enable_export_note_global", true);
        if (enabledGlobal) {
            String title = getString(R.string.export_all_notes);
            // Clicking the item exports every note through NoteFavorites, using the hosting
            // activity as the context.
            new BarItem.BarItemBuilder(title, null)
                    .onClickListener(new Runnable() {
                        @Override
                        public void run() {
                            NoteFavorites.exportAllNotes(getActivity());
                        }
                    })
                    .addToBar(linBottomBar)
                    .build();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default JSON lists four tabs, each giving a tab_name for the strip, a sql_table and
        // a type code that are passed on to the page fragment.
        JSONArray noteTabs = Settings.getJSONArray("CONFIG_note_tabs",
                "[{\"tab_name\":\"Schedule\",\"sql_table\":\"event\",\"type\":\"e\"},{\"tab_name\":\"Speaker\",\"sql_table\":\"event_type\",\"type\":\"et\"},{\"tab_name\":\"Attendee\",\"sql_table\":\"attendee\",\"type\":\"a\"},{\"tab_name\":\"Venue\",\"sql_table\":\"venue\",\"type\":\"v\"}]");

        mTabConfig = new TabConfig(noteTabs);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager nests the page fragments inside this fragment rather than in
        // the activity.
        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(adapter);

        PagerSlidingTabStrip pagerStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        PagerStripUtil.stylePagerSlidingStrip(pagerStrip);

        pagerStrip.setViewPager(mViewPager);
        // With expansion on, the tabs stretch to share the strip's full width instead of keeping
        // their natural widths.
        pagerStrip.setShouldExpand(true);

        // when attendee is logged in, call NoteSyncApi to sync notes
        if (AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
            // No completion callback is given, so the result of the sync is not handled here.
            NoteSyncApi.getInstance().syncNotes(getActivity(), null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // extend from FragmentPagerAdapter, not FragmentStatePagerAdapter
    public class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabConfig.getTabNameAt(position);
        }

        @Override
        public int getCount() {
            return mTabConfig.getNumOfTabs();
        }

        /**
         * Builds a fresh list fragment for the tab at this position, passing its table name and
         * type codes as arguments. With the default config, position 1 gets sql_table
         * "event_type".
         */
        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();

            TabConfig.FavTab myTab = mTabConfig.getTabAt(position);

            bundle.putString("sql_table", myTab.getTable());
            bundle.putStringArray("type", myTab.getTypes());

            Favorites_NotesList_F curFrag = new Favorites_NotesList_F();
            curFrag.setArguments(bundle);

            return curFrag;
        }
    }
}
