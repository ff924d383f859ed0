package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.view.PagerSlidingTabStrip;

/**
 * Base for a fragment showing a tab strip over a ViewPager. Subclasses supply the adapter through
 * getNewPagerAdapter().
 */
public abstract class AbsTabsPager_F extends AzimovFragmentImpl
        implements ViewPager.OnPageChangeListener {

    protected ViewPager mViewPager;

    protected PagerSlidingTabStrip mSlidingTabs;

    protected PagerAdapter mFragmentPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabstrip_pager, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tabs are built here because initTabs reads getView(), which is already set when
        // onViewCreated runs.
        initTabs(view);
    }

    /**
     * Init tabs.
     *
     * @param view the view container
     */
    protected void initTabs(View view) {
        // Create the adapter which serves the fragments to be displayed
        mFragmentPagerAdapter = getNewPagerAdapter();

        // Get the ViewPager
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The adapter is set before the strip is attached, so the strip sees the pages when it
        // binds to the pager.
        mViewPager.setAdapter(mFragmentPagerAdapter);

        // Load the fragments pager
        mSlidingTabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        PagerStripUtil.stylePagerSlidingStrip(mSlidingTabs);

        // Attach view pager
        mSlidingTabs.setViewPager(mViewPager);

        // Attach listener which listen for page changes
        mSlidingTabs.setOnPageChangeListener(this);

        // is there a request to change the current page
        if (getArguments() != null && getArguments().containsKey("KEY_SELECTED_TAB_POSITION")) {
            // The tab from the arguments is applied first. A Nav tab, when present, overrides it
            // because it is applied later.
            final int selectedTabPosition = getArguments().getInt("KEY_SELECTED_TAB_POSITION", 0);
            mViewPager.setCurrentItem(selectedTabPosition);
        }

        // Check if we have navigation object
        final Nav nav = getNav();
        // A selected tab of -1 or less means no tab was requested.
        if (nav != null) {
            // Check which page we need to redirect?
            int tabPosition = nav.getSelectedTab();

            // Set the selected page
            if (tabPosition > -1) {
                // Set the current page
                mViewPager.setCurrentItem(tabPosition);
            }
        }

        // Check if we have more than one tab
        if (mFragmentPagerAdapter.getCount() > 1) {
            // The strip is shown only with two or more pages. With one page or none it is GONE.
            mSlidingTabs.setVisibility(View.VISIBLE);
        } else {
            mSlidingTabs.setVisibility(View.GONE);
        }

        // Styling
        mSlidingTabs.setShouldExpand(true);
    }

    /**
     * @return the current fragment
     */
    public Fragment getCurrentFragment() {
        return getFragmentByPosition(mViewPager.getCurrentItem());
    }

    /**
     * @param position the absolute index
     * @return the fragment at the given position
     */
    public Fragment getFragmentByPosition(final int position) {

        // Find the fragment
        if (mFragmentPagerAdapter instanceof FragmentStatePagerAdapter) {
            // instantiateItem returns the fragment already held for this position, or creates one
            // if there is none. Asking for an unvisited page can therefore create it.
            return (Fragment) mFragmentPagerAdapter.instantiateItem(mViewPager, position);
        } else {
            // Other adapters are looked up by the tag from makeFragmentName in the child fragment
            // manager. The result is null if that page has not been added.
            return getChildFragmentManager().findFragmentByTag(makeFragmentName(mViewPager.getId(), position));
        }
    }


    /**
     * @return a new pager adapter implementation
     */
    protected abstract PagerAdapter getNewPagerAdapter();

    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public static String makeFragmentName(int viewId, int index) {
        // For example, viewId 7 and index 2 give "android:switcher:7:2".
        return "android:switcher:" + viewId + ":" + index;
    }
}
