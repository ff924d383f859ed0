package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.view.CustomViewTabStrip;

/**
 * A pager of fragments with a strip of tabs above it. Subclasses give the tabs, their
 * fragments and optionally their tab views.
 */
public abstract class TabsPager_F extends Azimov_F {

    private static final String TAG = TabsPager_F.class.getSimpleName();

    protected ViewPager mViewPager;

    protected CustomViewTabStrip mTabStrip;

    protected TabsPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        mTabStrip = new CustomViewTabStrip(context);
        layout.addView(mTabStrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mViewPager = new ViewPager(context);
        mViewPager.setId(R.id.view_pager);
        layout.addView(mViewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPagerAdapter = new TabsPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        PagerStripUtil.stylePagerSlidingStrip(mTabStrip);
        mTabStrip.setViewCreator(new CustomViewTabStrip.ViewCreator() {
            @Override
            public View createTabView(Context context, ViewPager pager, int position) {
                return makeTabView(context, position);
            }
        });
        mTabStrip.setViewPager(mViewPager);
        mTabStrip.setShouldExpand(true);
        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onTabChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Check which page we need to open
        Nav nav = getNavFromArgs();
        if (nav != null && nav.getSelectedTab() > -1 && nav.getSelectedTab() < mPagerAdapter.getCount()) {
            mViewPager.setCurrentItem(nav.getSelectedTab());
        }

        mTabStrip.setVisibility(mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    private View makeTabView(Context context, int position) {
        CharSequence title = getTabTitle(position);
        View tabView = getTabView(position + 1);
        if (tabView == null) {
            tabView = new TextView(context);
            ((TextView) tabView).setText(title);
        } else {
            TextView titleTV = (TextView) tabView.findViewById(R.id.title);
            if (titleTV != null) {
                titleTV.setText(title);
            }
        }
        return tabView;
    }

    /**
     * @return the fragment of the current tab
     */
    public Fragment getCurrentFragment() {
        if (mViewPager == null || mPagerAdapter == null || mPagerAdapter.getCount() == 0) {
            return null;
        }
        return (Fragment) mPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
    }

    /**
     * @return the number of tabs
     */
    protected abstract int getTabCount();

    /**
     * @return the title of the tab at position
     */
    protected abstract CharSequence getTabTitle(int position);

    /**
     * @return a new fragment for the tab at position
     */
    protected abstract Fragment getCustomFragmentInstance(int position);

    /**
     * @param indexStartOne tab index, starting at 1
     * @return the view of the tab, or null for a plain text tab. Its R.id.title TextView, if
     * any, gets the tab title.
     */
    protected View getTabView(int indexStartOne) {
        return null;
    }

    /**
     * Called when the user selects another tab
     */
    protected void onTabChanged(int position) {
    }

    protected class TabsPagerAdapter extends FragmentStatePagerAdapter {

        public TabsPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return getCustomFragmentInstance(position);
        }

        @Override
        public int getCount() {
            return getTabCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }
    }
}
