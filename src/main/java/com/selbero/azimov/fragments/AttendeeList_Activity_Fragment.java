/*
 * Shows the networking screen as a pager of tabs whose names, order and kinds come from a JSON
 * setting, with one child list fragment per tab. getTabsConfig parses and caches that setting
 * once, and the pager adapter, the page-selected analytics and the initial tab choice all index
 * into the same cached list. A navigation target can preselect a tab by its kind. Back presses go
 * first to the visible child fragment.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Settings;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeList_Activity_Fragment extends AbsTabsPager_F {
	private static final String TAG = AttendeeList_Activity_Fragment.class.getSimpleName();

	/**
	 * Tab kinds as written in the config's "type" field; matching is by enum name after
	 * upper-casing, so "matches" selects MATCHES.
	 */
	private enum AttendeeTabType {
		ATTENDEES, FB_FRIENDS, LI_FRIENDS, MATCHES, AROUND_ME_VENUE
	}

	private static class AttendeeTab {
		String mName;
		AttendeeTabType mType;

		private AttendeeTab(String name, AttendeeTabType type) {
			this.mName = name;
			this.mType = type;
		}
	}

	/**
	 * Cached result of getTabsConfig; null until the first call, never null after it.
	 */
	private List<AttendeeTab> mConfigAttendeeTabs;

	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getTabsConfig().get(position).mName;
		}

		@Override
		public int getCount() {
			return getTabsConfig().size();
		}

		@Override
		public Fragment getItem(int position) {
			// Every child fragment receives this fragment's own arguments, so it sees the same
			// navigation data.
			Fragment f = getFragmentFromType(getTabsConfig().get(position).mType);
            f.setArguments(getArguments());
            return f;
		}
	}

	@Override
	protected PagerAdapter getNewPagerAdapter() {
		return new MyPagerAdapter(getChildFragmentManager());
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// report analytics
		reportAnalytics(getTabsConfig().get(position).mType);

	}

	@Override
	protected void initTabs(View v)
	{
		super.initTabs(v);
		Nav nav = getNav();
		if (nav != null)
		{
			// The requested tab is a kind, not a position; the loop turns it into the index of the
			// first tab of that kind. With tabs [ATTENDEES, MATCHES] and a requested "matches",
			// the pager moves to position 1. If no tab matches, the current page is left as it is.
			String selectedTabType = nav.getTab();
			if (!TextUtils.isEmpty(selectedTabType))
			{
				int i = 0;
				for (AttendeeTab tab : getTabsConfig()) {
					if (tab.mType.name().equalsIgnoreCase(selectedTabType)) {
						mViewPager.setCurrentItem(i);
						break;
					}
					i++;
				}
			}
		}

	}

	private void reportAnalytics(AttendeeTabType attendeeTabType) {
		Nav nav = getNav();
		String action = "";

		// FB_FRIENDS and LI_FRIENDS share one friends event. An action left empty is not reported.
		switch (attendeeTabType) {
			case ATTENDEES:
				action = "Networking View Attendee List";
				break;
			case FB_FRIENDS:
			case LI_FRIENDS:
				action = "Networking View Friends List";
				break;
			case AROUND_ME_VENUE:
				action = "Networking View Venue List";
				break;
			case MATCHES:
				action = "Networking View Matches List";
				break;
		}
		if (action.length() > 0)
			Analytics.getInstance().trackEvent(nav, action, null);
	}

	private List<AttendeeTab> getTabsConfig() {
		if (mConfigAttendeeTabs == null) {
			// The networking key wins, and the attendee key is read only when the networking key
			// is missing or empty.
			String configAttendeeTabs = Settings.getString("CONFIG_networking_tabs", "");
			if (TextUtils.isEmpty(configAttendeeTabs)) {
				configAttendeeTabs = Settings.getString("CONFIG_attendee_tabs", null);
			}
			if (!TextUtils.isEmpty(configAttendeeTabs)) {
				try {
					JSONArray arrayOfConfigAttendeeTabs;
					// Two layouts are accepted: an object whose "tabs" field holds the array, or
					// the bare array itself.
					if (configAttendeeTabs.startsWith("{")) {
						JSONObject jsonParent = new JSONObject(configAttendeeTabs);
						arrayOfConfigAttendeeTabs = jsonParent.getJSONArray("tabs");

					} else {
						arrayOfConfigAttendeeTabs = new JSONArray(configAttendeeTabs);
					}
					mConfigAttendeeTabs = new ArrayList<>(configAttendeeTabs.length());

					for (int i = 0; i < arrayOfConfigAttendeeTabs.length(); i++) {
						JSONObject currentTab = arrayOfConfigAttendeeTabs.getJSONObject(i);
						String name = currentTab.getString("name");
						try {
							// An unknown type throws IllegalArgumentException; only that entry is
							// logged and skipped, and the rest still load.
							AttendeeTabType type = AttendeeTabType.valueOf(currentTab.getString("type").toUpperCase(Locale.US));
							// don't add disabled items
							if (type != AttendeeTabType.AROUND_ME_VENUE || BeaconService.isFeatureEnabled()) {
								mConfigAttendeeTabs.add(new AttendeeTab(name, type));
							}
						} catch (IllegalArgumentException iae) {
							Log.e(TAG, "Invalid tag name", iae);
						}
					}
				} catch (JSONException je) {
					Log.e(TAG, "Error when parsing CONFIG_attendee_tabs", je);
					// Any JSON error, including one on a later entry, replaces the list with an
					// empty one, so tabs already parsed are dropped.
					mConfigAttendeeTabs = new ArrayList<>();
				}
			} else {
				mConfigAttendeeTabs = new ArrayList<>();
			}
		}
		/* at least one item */
		if (mConfigAttendeeTabs.isEmpty()) {
			// An empty config still yields one untitled attendee-list tab, so the pager always has
			// a page to show.
			mConfigAttendeeTabs.add(new AttendeeTab("", AttendeeTabType.ATTENDEES));
		}
		// should ever return @Nonnull
		return mConfigAttendeeTabs;
	}

	private static Fragment getFragmentFromType(AttendeeTabType t) {
		Fragment f;
		switch (t) {
			case ATTENDEES:
				f = new AttendeeList_F();
				break;
			case FB_FRIENDS:
			case LI_FRIENDS:
				f = new FriendsList_Fragment();
				break;
			case AROUND_ME_VENUE:
				f = new AroundMe_Fragment();
				break;
			case MATCHES:
				// The matches tab has no fixed fragment class; its fragment is resolved from the
				// "/matches" route.
				f = new Nav("/matches").fragment();
				break;
			default:
				f = null;
				break;
		}
		return f;
	}

	@Override
	public FragmentPlacement getFragmentPlacement() {
		return FragmentPlacement.MASTER;
	}

	@Override
	public boolean onBackPress() {
		Fragment f = getCurrentFragment();
		if (f != null && f instanceof AzimovFragment) {
			// When the current child handles back presses, its answer is returned as is and the
			// parent's handling is skipped, even if the child returns false.
			return ((AzimovFragment) f).onBackPress();
		}
		return super.onBackPress();
	}
}
