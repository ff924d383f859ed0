/*
 * Shows the user's favorites as a tab strip over a ViewPager, one page per configured tab.
 * FavoritesTabsPagerAdapter reads the tab list from FavConfig, filtered by the Nav's object types,
 * and builds a child list fragment for each tab. On view creation the tabs are built and an
 * initial tab is chosen. When the attendee is logged in, favorites and meetings are synced. A
 * bottom bar is rebuilt for the current tab's style on every page change and on login, logout and
 * successful sync events. Because displayBottomBar reads mViewPager, displayFavoritesTabs must run
 * first.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.builders.RelativeDateFormatter;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.json.TabConfig;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.MeetingsApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.PagerSlidingTabStrip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A fragment for the favorites tab activity, holds all the favorites data.
 */
public class Favorites_Activity_Fragment extends AzimovFragmentImpl {

	/**
	 * Maps pager positions to favorites tabs from FavConfig. Titles, the page count and page
	 * contents all use the same object type filter, so position N means the same tab in each call.
	 */
	public static class FavoritesTabsPagerAdapter extends FragmentPagerAdapter {

		private FavConfig favConfig;
		
		/**
		 * Object type filter taken from the Nav; it may be null and is passed unchanged to every
		 * FavConfig lookup.
		 */
		String[] mObjectTypes;

		public FavoritesTabsPagerAdapter(FragmentManager fm,
		                                 @Nullable String[] objectTypes) {
			super(fm);
			favConfig = FavConfig.getInstance();
			mObjectTypes = objectTypes;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return favConfig.getTabNameAt(position, mObjectTypes);
		}

		@Override
		public int getCount() {
			return favConfig.getNumOfTabs(mObjectTypes);
		}

		@Override
		public Fragment getItem(int position) {
			
			final TabConfig.FavTab curTab = favConfig.getTabAt(position, mObjectTypes);
			Fragment customFragment;
			// Style is tested before table. A tab styled "meeting" whose table is "event" still
			// gets MeetingsEventsList_Fragment. Style matching is case-sensitive, while table
			// names are compared ignoring case.
			final String table = curTab.getTable();
			
			//Custom type decides what will get rendered
			if (curTab.getStyle().equals("meeting")) {
				customFragment = new MeetingsEventsList_Fragment();
			} else if (curTab.getStyle().equals("friend")) {
				customFragment = new FriendsList_Fragment();
			} else if (curTab.getStyle().equals("note")) {
				customFragment = new Favorites_NotesList_F();
			
			} else if (table.equalsIgnoreCase("event")) {
				customFragment = Favorites_Activity_Fragment.getFavoritesEventsList_F();

			} else if (table.equalsIgnoreCase("venue")) {
				customFragment = new Favorites_VenuesList_F();

			} else if (table.equalsIgnoreCase("event_type")) {
				customFragment = new Favorites_IndexesList_F();

			} else if (table.equalsIgnoreCase("attendee")) {
				customFragment = new Favorites_AttendeesList_F();

			} else {
				// Any table not matched above falls back to the events list fragment, whose class
				// may come from settings.
				customFragment = Favorites_Activity_Fragment.getFavoritesEventsList_F();
			}

			// Children read these arguments. The attendee, event and index lists read "type", and
			// the index list also reads "max_degree".
			final Bundle bundle = new Bundle();

			//Fetch the allowed types
			String[] types = curTab.getTypes();
			bundle.putStringArray("type", types);
			
			//Fetch max degree
            int maxDegree = curTab.getMaxDegree();
			bundle.putInt("max_degree", maxDegree);
			
			customFragment.setArguments(bundle);
			return customFragment;
		}
	}

	private static final String TAG = Favorites_Activity_Fragment.class.getName();

	boolean mIsGridViewDisplayed = false;
	
	/**
	 * Assigned in displayFavoritesTabs; displayBottomBar uses its current item to pick the tab
	 * whose buttons are shown.
	 */
	private ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lets the @Subscribe handlers below receive login, logout, sync and
		// share-schedule events.
		registerForBus();
	}
	
	@Override
	public FragmentPlacement getFragmentPlacement() {
		return FragmentPlacement.MASTER;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Tabs are built only when a FavConfig instance exists, and the sync runs only for a
		// logged-in attendee.
		if (FavConfig.getInstance() != null) {
			displayFavoritesTabs();
			AttendeeApi attendeeAPI = AttendeeApi.getInstance();
			if (attendeeAPI.isLoggedIn(getApplicationContext())) {
				syncFavs();
			}
		}
	}

	/**
	 * Starts a favorites sync for this activity and also reloads meetings. The bottom bar is
	 * redrawn in onFavoriteSyncFinished, and only on success.
	 */
	private void syncFavs() {
			FavoriteSyncApi.getInstance().syncFavorites(getActivity(), null);
			//refresh the meetings
			final MeetingsApi meetingsAPI = new MeetingsApi();
			meetingsAPI.getMeetings();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		//Inflate basic fragment containing pager tab strip and pager
		View view = inflater.inflate(R.layout.fragment_tabstrip_pager,
				container, false);
		// The inflated layout must contain view_pager, tabs and layout_bottom_bar, which are
		// looked up later through getView().
		return view;
	}

	/**
	 * Reload this fragment on the current tab when the ShareMySchedule status changes
	 */
	@Subscribe
	public void onShareMyScheduleStatusChanged(
			ShareMySchedule.OnShareMyScheduleStatusChanged event) {

		ViewPager scheduleViewPager = (ViewPager) getView().findViewById(R.id.pager);

		if (scheduleViewPager != null) {

			// Legacy pass the tab
			final Nav nav = getNav();
			// Storing the visible tab in the Nav lets the replacement fragment reopen on it,
			// because displayFavoritesTabs starts from nav.getSelectedTab().
			final int tab = scheduleViewPager.getCurrentItem();
			nav.setSelectedTab(tab);

			// replace info
			final ReplaceInfo info = new ReplaceInfo(nav);
			// The reload replaces this fragment without adding a back stack entry, so Back does
			// not return to the stale copy.
			info.noBackStack();
			
			BusProvider.post(info);
		}
	}
	
	/**
	 * Update bottom bar when logging in to AttendeeApi
	 */
	@Subscribe
	public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin event) {
		displayBottomBar();
	}
	
	/**
	 * Update bottom bar when logging out of AttendeeApi
	 */
	@Subscribe
	public void onAttendeeLogout(AttendeeApi.OnAttendeeLogout event) {
		displayBottomBar();
	}
	
	/**
	 * Update bottom bar when FavoriteSyncApi successfully finished
	 * synchronizing
	 */
	@Subscribe
	public void onFavoriteSyncFinished(FavoriteSyncApi.OnFavoriteSyncFinished event) {
		if (event.isSuccess()) {
			displayBottomBar();
		}
	}
	
	/**
	 * Display BottomBar for the Favorites tab.
	 */
	protected void displayBottomBar() {
		
		final View bottomBarHolder = getView().findViewById(
				R.id.layout_bottom_bar);
		// Each add method below removes its own tagged button before adding it, so repeated calls
		// do not duplicate buttons.
		LinearLayout bottomBar = BottomBarUtil.getBottomBar(bottomBarHolder);

		BottomBarUtil.styleBottomBar(bottomBar);

		int currentTabPosition = mViewPager.getCurrentItem();
		TabConfig.FavTab currentTab = FavConfig.getInstance().getTabAt(
		        currentTabPosition, getNav().objTypes());
		// Tabs styled "fav" or "meeting" get Sync and Logout, "note" gets Export Notes, and any
		// other style adds nothing.
		if (TextUtils.equals(currentTab.getStyle(), "fav")
		        || TextUtils.equals(currentTab.getStyle(), "meeting")) { // only show on event tabs e.g. "fav" or "meeting"
			addBottomBarBtnSync(bottomBar, currentTab);
			addBottomBarBtnLogout(bottomBar);
		} else if(TextUtils.equals(currentTab.getStyle(), "note")){
			addBottomBarBtnExportNotes(bottomBar);
		}
	}
	
	/**
	 * Add Export Notes button to BottomBar, only when global note export is disabled.
	 */
	private void addBottomBarBtnExportNotes(LinearLayout bottomBar) {
		
		// The setting defaults to true, so the button appears only when the setting is explicitly
		// false.
		if (Settings.getBoolean("CONFIG_enable_export_note_global", true)) {
			return;
		}
		
		final String tag = "BtnExportNotes";
        BottomBarUtil.removeView(tag, bottomBar);
        
        // show bottom bar
        bottomBar.setVisibility(View.VISIBLE);
        
        String name = getString(R.string.export_all_notes);
        new BarItem.BarItemBuilder(name, null).onClickListener(new Runnable() {

                @Override
                public void run() {
                	NoteFavorites.exportAllNotes(getActivity());
                }
            }).addTag(tag).addToBar(bottomBar).build();
	}
	
	/**
	 * Add "Logout" button to BottomBar.
	 */
	private void addBottomBarBtnLogout(LinearLayout bottomBar) {
		
		// All three gates must pass: sync enabled, the logout setting turned on (default off), and
		// an attendee logged in.
		if (!FavoriteSyncApi.getInstance().isEnabled()) {
			return;
		}
		if (!Settings.getBoolean("CONFIG_sync_show_logout_in_bottombar", false)) {
		    return;
        }
		if (!AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
			return;
		}
		
		final String tag = "BtnLogout";
        BottomBarUtil.removeView(tag, bottomBar);
        
        // show bottom bar
        bottomBar.setVisibility(View.VISIBLE);
        
        String name = getString(R.string.logout);
        new BarItem.BarItemBuilder(name, null).onClickListener(new Runnable() {

                @Override
                public void run() {
                	// Logging out is refused with an alert while a sync is running; otherwise the
                	// attendee is logged out.
                	if (FavoriteSyncApi.getInstance().mIsSyncing) {
                		ViewUtil.CroutonBuilder.with(getActivity(), R.string.logout_while_sync).asAlert().show();
                	}  else {
                		AttendeeApi attendeeApi = AttendeeApi.getInstance();
                		attendeeApi.logout(getApplicationContext());
                	}
                }
            }).addTag(tag).addToBar(bottomBar).build();
	}
	
	/**
	 * Add "Sync Now" button to BottomBar.
	 */
	private void addBottomBarBtnSync(LinearLayout bottomBar, TabConfig.FavTab currentTab) {
		
		// The Sync button requires sync enabled, the toolbar setting (default on), and a table
		// that FavoriteSyncApi reports as syncable.
		if (!FavoriteSyncApi.getInstance().isEnabled()) {
			return;
		}
		if (!Settings.getBoolean("CONFIG_favourites_show_navigation_controller_toolbar", true)) {
            return;
        }
		
		if (!FavoriteSyncApi.getInstance().isSyncable(currentTab.getTable())) {
			return;
		}

		final String tag = "BtnSync";
        BottomBarUtil.removeView(tag, bottomBar);
        
        // show bottom bar
        bottomBar.setVisibility(View.VISIBLE);
        
        String syncString = getString(R.string.sync);
        // With a last sync date the label becomes "<sync>\n<last synced text>". The smaller span
        // starts after the newline: for a 4-character sync string it runs from index 5 to the end
        // at 75% size.
        SpannableStringBuilder name = new SpannableStringBuilder(
                syncString);
		Date lastSyncDate = FavoriteSyncApi.getInstance().getLastSyncDate(currentTab.getTable());
        // if a last sync date exists, show it
        if (lastSyncDate != null) {
	        // The formatter measures the span from the last sync time to now, limited by a DAYS
	        // interval. It is given a long-form pattern of month name, day, "at" and 12-hour time.
	        RelativeDateFormatter relativeDateFormatter = new RelativeDateFormatter.Builder()
		        .setTimeStampFormat(new SimpleDateFormat("MMMM dd 'at' h:mm a", Locale.getDefault()))
		        .setLimitDateInterval(RelativeDateFormatter.DateInterval.DAYS)
		        .setStartTimeOfSpan(lastSyncDate.getTime()).build();
	        String lastSync = relativeDateFormatter.formatTimeSpan(System.currentTimeMillis());
	        name.append("\n");
	        name.append(getString(R.string.favorites_last_synced, lastSync));
	        //format the last synced text's size to be smaller to spruce up the UI
	        name.setSpan(new RelativeSizeSpan(0.75f),
			        syncString.length() + 1, name.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        
        new BarItem.BarItemBuilder(name, null).onClickListener(new Runnable() {

                @Override
                public void run() {
                	// Nothing happens when offline. When online, a logged-in attendee syncs
                	// immediately, while others are sent to login instead.
                	if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
	                	//Sync if logged in, otherwise log in first
                    AttendeeApi attendeeAPI = AttendeeApi
                            .getInstance();
                    if (attendeeAPI.isLoggedIn(getApplicationContext())) {
		                    syncFavs();
	                    } else {
	                    	attendeeAPI.login(getActivity(), null);
	                    }
                	}
                }

            }).addTag(tag).addToBar(bottomBar).build();
	}
	
	/**
	 * Needs the view to exist, since it reads view_pager and tabs from getView(). The adapter uses
	 * the child fragment manager, so tab pages are nested fragments of this one.
	 */
	protected void displayFavoritesTabs() {

		// Check favorites tabs
		final Nav nav = getNav();
		final String[] objectTypes = nav.objTypes();
		
		// Find body view
		mViewPager = (ViewPager) getView().findViewById(R.id.view_pager);

		// Setup pager
		mViewPager.setAdapter(new FavoritesTabsPagerAdapter(getChildFragmentManager(), objectTypes));

		final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		
		// Setup on pager change listener
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Switching pages rebuilds the bottom bar for the newly selected tab's style.
				displayBottomBar();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
	    });
		
		// Tab labels are uppercased only when the themed integer resource equals 1.
		tabs.setAllCaps(Theme.GetDimension.with(getApplicationContext()).res(R.integer.sliding_tab_favs_textUppercase).
                getDimensionInt() == 1);
		tabs.setViewPager(mViewPager);
		PagerStripUtil.stylePagerSlidingStrip(tabs);

		mIsGridViewDisplayed = false;
		
		//Expand tabs to fill the strip
		tabs.setShouldExpand(true);
		
		// The index stored in the Nav is the starting choice, and a tab name in the Nav can
		// override it.
		int selectedTabPosition = nav.getSelectedTab();
		
		// Check for overriding name here
		final String selectedTabName = nav.getTab();

		// Try the named tab first, this will precede
		final int selectedTabNamePosition = FavConfig.getInstance().getTabPosition(selectedTabName);

		// If so then override positon
		if (selectedTabNamePosition > 0) {
			// Only a positive position overrides, so a name that resolves to 0 leaves the stored
			// index. For example, stored 2 with a name at 3 gives 3, and the name is then cleared.
			selectedTabPosition = selectedTabNamePosition;
			
			// Clear the tab name so it is applied only once
			nav.setTab("");
		}

		// Default to the first tab if none was specified
		if (selectedTabPosition < 0) {
			// A negative stored index with no usable name, such as -1, falls back to the first
			// tab.
			selectedTabPosition = 0;
		}

		mViewPager.setCurrentItem(selectedTabPosition);
		// Called directly because the page listener may not fire for the initial selection, and
		// the first tab also needs its bottom bar.
		displayBottomBar();
	}
	
	

	/**
	 * Read the tabs from the settings
	 * 
	 * @return the allowed tabs
	 */
	public static String[] getTabs() {
		// Tab names come from the comma-separated CONFIG_favorites_tabs setting.
		return Settings.getArray("CONFIG_favorites_tabs", ",");
	}

    /**
     * Creates the favorites events list fragment; its class can be overridden in the settings.
     */
    public static Fragment getFavoritesEventsList_F() {
        // The class named by the favorite_eventlist_classname setting is instantiated through its
        // no-argument constructor, defaulting to Favorites_EventsList_F. On any instantiation
        // failure the error is logged and null is returned.
        Class<?> favoritesList_F = Util.getClassFromSettings
                ("favorite_eventlist_classname", Favorites_EventsList_F.class);

        Fragment fragment = null;
        if (favoritesList_F != null) {
            try {
                fragment = (Fragment) favoritesList_F.newInstance();
            } catch (Fragment.InstantiationException e) {
                Log.e(TAG, "getFavoritesEventsList_F", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getFavoritesEventsList_F", e);
            } catch (java.lang.InstantiationException e) {
                Log.e(TAG, "getFavoritesEventsList_F", e);
            }
        }
        return fragment;
    }
}
