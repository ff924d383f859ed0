/*
 * Hosts two pages of FeedbackList_F in a ViewPager with a styled sliding tab strip. Page 0 lists
 * pending feedback and page 1 completed feedback, chosen through a FeedbackTabType stored under
 * KEY_TAB_TYPE in each page's arguments. When FeedbackSyncApi is enabled, creating the view also
 * starts a sync.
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

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.view.PagerSlidingTabStrip;

public class FeedbackList_Activity_Fragment extends Navigation_Activity_Fragment {
    public enum FeedbackTabType {
	PENDING, COMPLETED
    }

    /**
     * getItem stores the tab type under this key, and FeedbackList_F reads it back.
     */
    public final static String KEY_TAB_TYPE = "FeedbackList_Activity_Fragment.KEY_TAB_TYPE";

    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View myView = inflater.inflate(R.layout.fragment_tabstrip_pager, null);
	mViewPager = (ViewPager) myView.findViewById(R.id.view_pager);
	return myView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	// The child fragment manager nests the pages inside this fragment, which FeedbackList_F relies
	// on because it casts getParentFragment to its click listener.
	MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
	mViewPager.setAdapter(adapter);
	PagerSlidingTabStrip slidingTabs = (PagerSlidingTabStrip) getView()
		.findViewById(R.id.tabs);
	PagerStripUtil.stylePagerSlidingStrip(slidingTabs);
	// The strip is bound only after the pager has its adapter, so it can read the page count and
	// titles.
	slidingTabs.setViewPager(mViewPager);
	slidingTabs.setShouldExpand(true);

	if (FeedbackSyncApi.getInstance().isEnabled()) {
	    FeedbackSyncApi.getInstance().sync(getActivity(), null);
	}
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

	public MyPagerAdapter(FragmentManager fm) {
	    super(fm);
	}

	@Override
	public CharSequence getPageTitle(int position) {
	    // Any position other than 0 gets the completed title, in line with getItem.
	    return position == 0 ? Settings.getString(
		    "SEMANTICS_feedbacks_tab_pending",
		    R.string.feedbacks_tab_pending) : Settings.getString(
		    "SEMANTICS_feedbacks_tab_completed",
		    R.string.feedbacks_tab_completed);
	}

	@Override
	public int getCount() {
	    // Fixed at two pages: pending and completed.
	    return 2;
	}

	@Override
	public Fragment getItem(int position) {
	    Bundle bundle = new Bundle();
	    // Position 0 maps to PENDING and every other position to COMPLETED.
	    if (position == 0) {
		bundle.putSerializable(KEY_TAB_TYPE, FeedbackTabType.PENDING);
	    } else {
		bundle.putSerializable(KEY_TAB_TYPE, FeedbackTabType.COMPLETED);
	    }
	    // FragmentPagerAdapter calls getItem only when it has no fragment for a position yet, so
	    // each page gets its arguments once.
	    Fragment curFrag = new FeedbackList_F();
	    curFrag.setArguments(bundle);
	    return curFrag;
	}
    }
}
