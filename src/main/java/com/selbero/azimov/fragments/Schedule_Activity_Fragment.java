/*
 * Shows a festival schedule as a swipeable pager with one page per available day, steered by a
 * calendar tab strip, and lets the user switch to a grid calendar, open a filter drawer or pick a
 * top filter from an action bar spinner. onViewCreated builds the month groups and day tabs,
 * creates the pager adapter and strip, then shows the list and jumps to the current day.
 * displaySchedule and displayGridView swap which view is visible and store the choice under
 * "gridView_schedule_displayed" in PrefsCache. onCreateOptionsMenu reads that flag to decide which
 * toggle to offer. Changes reach other parts of the app as events posted on the shared bus.
 */
package com.selbero.azimov.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.TopFilterSpinnerAdapter;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.ScheduleFilters;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.SyncGetMyRegisteredEventSessions;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;
import com.selbero.azimov.view.CalendarPagerSlidingTabStrip;
import com.selbero.azimov.view.CheckableLinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Schedule_Activity_Fragment extends Navigation_Activity_Fragment
{

	/**
	 * Empty event type; the class itself is the signal, it carries no data.
	 */
	public static class TopFilterChanged
	{
	}

	/**
	 * Posts RefreshListToday on the shared bus for subscribers to act on; the top filter spinner
	 * calls this after a selection.
	 */
	public static void updateSchedule()
	{
		BusProvider.getInstance().post(new RefreshListToday());
	}

	public static class RefreshListToday
	{
	}

	public static String getNavigationOptionsTopFiltersIN(Bundle b)
	{
		String topFiltersCSV = null;

		if (b != null)
		{
			Object o = b.get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");
			if (o != null)
			{
			}
		}
		return topFiltersCSV;
	}

	public static boolean getNavigationOptionsDisableFilters(Bundle b)
	{
		boolean disabledFilters = false;
		if (b != null)
		{
			Object o = b.get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");
			if (o != null)
			{
			}
		}
		return disabledFilters;
	}

	/**
	 * Delegates to the Bundle overload with the intent's extras; a null activity or intent yields
	 * null without that lookup.
	 */
	public static String getNavigationOptionsTopFiltersIN(Activity a)
	{
		String topFiltersCSV = null;
		if (a != null && a.getIntent() != null)
		{
			topFiltersCSV = getNavigationOptionsTopFiltersIN(a.getIntent().getExtras());
		}
		return topFiltersCSV;
	}

	/**
	 * Same delegation as above; a null activity or intent yields false.
	 */
	public static boolean getNavigationOptionsDisableFilters(Activity a)
	{
		boolean disabledFilters = false;
		if (a != null && a.getIntent() != null)
		{
			disabledFilters = getNavigationOptionsDisableFilters(a.getIntent().getExtras());
		}
		return disabledFilters;
	}

	/**
	 * Created in onViewCreated. displaySchedule and displayGridView call it to turn paging on and
	 * off, so both need it to be non-null.
	 */
	protected CalendarPagerSlidingTabStrip mCalendarPagerSlidingTabStrip;
	protected SchedulePagerAdapter mSchedulePagerAdapter;

	/**
	 * Makes one Schedule_F per page; each page gets a copy of the host fragment's arguments plus
	 * the timestamp of its day.
	 */
	public static class SchedulePagerAdapter extends FragmentPagerAdapter
	{

		protected Context mContext;

		protected int mTotalDays;

		protected Bundle mArguments;

		public SchedulePagerAdapter(Context context, FragmentManager fm, Bundle args)
		{
			super(fm);
			mContext = context;
			// The day count is read once here, so the page count stays fixed for the life of this
			// adapter.
			mTotalDays = DaySelectorUtil.totalNumOfDays();
			mArguments = args;
		}

		@Override
		public int getCount()
		{
			return mTotalDays;
		}

		@Override
		public Fragment getItem(int position)
		{
			Bundle args = new Bundle();
			// Copies into a fresh Bundle so the shared mArguments is never changed by the per-page
			// day key.
			args.putAll(mArguments);
			// The position indexes the available timestamps directly, e.g. position 2 gives the
			// third available day; the array must hold at least getCount() entries.
			long selectedDay = DaySelectorUtil.getAvailableDatesTimestamp(mContext)[position];
			args.putLong("com.selbero.azimov.fragment.Schedule_F.SELECTED_DAY", selectedDay);
			Fragment f = new Schedule_F();
			f.setArguments(args);
			return f;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Important call to super
		super.onViewCreated(view, savedInstanceState);

		// add schedule page to container
		((FrameLayout)getView().findViewById(R.id.layout)).addView(View.inflate(getApplicationContext(), R.layout.sliding_tab_schedule_pager, null));

		// Prepare schedule calendar
		ViewPager scheduleViewPager = (ViewPager)getView().findViewById(R.id.pager);
		ArrayList<String> groups = new ArrayList<String>();
		ArrayList<ArrayList<View>> children = new ArrayList<ArrayList<View>>();
		// Style is "short" by default; "middle" and "full" pick other tab layouts in
		// setSlidingTabCalendarData.
		String visualization = Settings.getString("CONFIG_schedule_calendar_style", "short");
		// Fills groups and children in place; the strip below is built from those two lists.
		setSlidingTabCalendarData(groups, children, visualization);
		mSchedulePagerAdapter = getSchedulePagerAdapter();
		// Create Sliding Tab Strip, to control Schedule page, with custom calendar view
		mCalendarPagerSlidingTabStrip = new CalendarPagerSlidingTabStrip(getActivity(), groups, children, scheduleViewPager, mSchedulePagerAdapter, // pager
				Settings.getBoolean("whatson_day_tab_hide_group", !(visualization.equals("short"))), // hideGroupContainer
				Settings.getBoolean("whatson_day_tab_disable_scroll", true)
		);
		// Each page change stores the matching day timestamp through DaySelectorUtil, so the
		// selection is kept outside this fragment.
		mCalendarPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				long selectedDay = DaySelectorUtil.getAvailableDatesTimestamp(getApplicationContext())[position];
				DaySelectorUtil.setSelectedDay(getApplicationContext(), selectedDay);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		((FrameLayout)getView().findViewById(R.id.layout_topbar0)).addView(mCalendarPagerSlidingTabStrip);
		// Must come after the strip is created, because displaySchedule calls enablePager on it.
		displaySchedule();
		int currentDayIndex = DaySelectorUtil.getCurrentDayIndex();
		mCalendarPagerSlidingTabStrip.switchToChild(currentDayIndex);
	}

	/**
	 * Uses the child fragment manager so the day pages are nested under this fragment.
	 */
	protected SchedulePagerAdapter getSchedulePagerAdapter()
	{
		return new SchedulePagerAdapter(getApplicationContext(), getChildFragmentManager(), getArguments());
	}

	/**
	 * Builds parallel lists, month labels in groups and tab views in children, so that children[k]
	 * holds the tabs under groups[k]. In "short" style the dates Mar 30, Mar 31 and Apr 1 give
	 * groups [March, April] and children [[30, 31], [1]]. The "full" style adds no groups, so
	 * every tab gets its own single-item list.
	 */
	private void setSlidingTabCalendarData(ArrayList<String> groups, ArrayList<ArrayList<View>> children, String visualization)
	{

		// Get availableDates list
		Date[] availableDates = DaySelectorUtil.getAvailableDates(getApplicationContext());
		// Both lists are filled in place, so any old content is cleared first.
		groups.clear();
		children.clear();
		boolean uppercase;
		// Prepare ChildFontColor list
		final int[][] FONT_COLOR_STATES = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_pressed}, new int[]{},};
		// Colours match the state order above: checked, then pressed, then the empty state as the
		// default. The default comes last because ColorStateList uses the first set of states that
		// matches.
		final int[] FONT_COLORS = new int[]{Theme.GetColor.with(getApplicationContext()).res(R.color.sliding_tab_item_font_color_checked).getColor(), Theme.GetColor.with(getApplicationContext()).res(R.color.sliding_tab_item_font_color_pressed).getColor(), Theme.GetColor.with(getApplicationContext()).res(R.color.sliding_tab_item_font_color_normal).getColor(),};
		ColorStateList childFontColorList = new ColorStateList(FONT_COLOR_STATES, FONT_COLORS);

		// The integer resource counts as true only when it is exactly 1.
		uppercase = Theme.GetDimension.with(getApplicationContext()).res(R.integer.sliding_tab_day_selector_textUppercase).getDimensionInt() == 1;
		// Prepare child list from available dates
		for (int i = 0; i < availableDates.length; i++)
		{
			View tab;
			// custom tab bg
			Drawable customTabDrawable = Theme.getDrawableSelector(getApplicationContext(), "whatson_day_tab_bg_" + i, true);
			if (customTabDrawable != null)
			{
				tab = new CheckableLinearLayout(getApplicationContext());
				tab.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
				Reflect.setViewBackgroundDrawable(tab, customTabDrawable);

			}
			else
			{
				Date dateTemp = availableDates[i];
				// Create child with layout based on style name
				int layoutId;
				// A null date always uses the full layout, whatever the style; below it is
				// labelled with the "all" string.
				if (dateTemp == null || visualization.equals("full"))
				{
					layoutId = R.layout.sliding_tab_day_selector_full;
				}
				else
				{
					if (visualization.equals("middle"))
					{
						layoutId = R.layout.sliding_tab_day_selector_middle;
					}
					else
					{
						layoutId = R.layout.sliding_tab_day_selector_short;
					}
				}

				// Inflate tab
				tab = View.inflate(getApplicationContext(), layoutId, null);

				// Only the short style gets horizontal padding, taken from a dimension resource in
				// pixels.
				if (visualization.equals("short"))
				{
					int weight = Theme.GetDimension.with(getApplicationContext()).res(R.dimen.sliding_tab_day_selector_short_day_side_padding_dp).getDimensionPixels();
					tab.setPadding(weight, 0, weight, 0);
				}

				// Set background
				Drawable backgroundDrawable = Theme.getDrawableSelector(getApplicationContext(), R.drawable.sliding_tab_item_bg);
				if (backgroundDrawable != null)
				{
					Reflect.setViewBackgroundDrawable(tab, backgroundDrawable);
				}

				if (visualization.equals("full") || dateTemp == null)
				{
					String date;
					if (dateTemp == null)
					{
						date = getString(R.string.all);
					}
					else
					{
						// The pattern can be changed in settings; the default renders a date as
						// e.g. "Friday, March 07". Formatting uses DateUtil's festival time zone
						// rather than the device's default zone.
						final String DATE_PATTERN = Settings.getString("CONFIG_schedule_calendar_full_format", "EEEE, MMMM dd");
						SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
						dateFormat.setTimeZone(DateUtil.getFestivalTimeZone());
						date = dateFormat.format(dateTemp);
					}

					TextView dateTV = (TextView)tab.findViewById(R.id.tab_full_text);
					if (uppercase)
					{
						date = date.toUpperCase();
					}

					dateTV.setText(date);
					dateTV.setTextColor(childFontColorList);
					dateTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res(R.dimen.sliding_tab_day_selector_day_textSize).getDimensionSp());

				}
				else
					// Handle short and middle styles

				{
					// "middle" gives the short month form such as "Mar", "short" gives the full
					// name such as "March".
					final String DATE_PATTERN = (visualization.equals("middle")) ? "MMM" : "MMMM";

					SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
					dateFormat.setTimeZone(DateUtil.getFestivalTimeZone());
					String month = dateFormat.format(dateTemp);

					if (uppercase)
					{
						month = month.toUpperCase();
					}

					// A month label is added only when it differs from the last one, so
					// consecutive days share a group and a new group starts at each month change.
					if (groups.size() <= 0 || !(groups.get(groups.size() - 1).equals(month)))
					{
						groups.add(month);
					}

					// If middle we display month above day
					if (visualization.equals("middle"))
					{
						TextView monthTV = (TextView)tab.findViewById(R.id.tab_month_text);
						monthTV.setText(month);
						monthTV.setTextColor(childFontColorList);
						monthTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res(R.dimen.sliding_tab_day_selector_month_middle_textSize).getDimensionSp());
					}

					// "E" gives the short weekday, e.g. "Fri"; the number below uses "d", so the
					// 7th shows as "7" without padding.
					SimpleDateFormat dateFormatDay = new SimpleDateFormat("E");
					dateFormatDay.setTimeZone(DateUtil.getFestivalTimeZone());
					String day = dateFormatDay.format(dateTemp);
					TextView dayTV = (TextView)tab.findViewById(R.id.tab_day_text);

					if (uppercase)
					{
						day = day.toUpperCase();
					}

					dayTV.setText(day);
					dayTV.setTextColor(childFontColorList);
					dayTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res((visualization.equals("middle")) ? R.dimen.sliding_tab_day_selector_day_middle_textSize : R.dimen.sliding_tab_day_selector_day_textSize).getDimensionSp());

					SimpleDateFormat dateFormatNumber = new SimpleDateFormat("d");
					dateFormatNumber.setTimeZone(DateUtil.getFestivalTimeZone());
					TextView dayNumberTV = (TextView)tab.findViewById(R.id.tab_day_number);
					dayNumberTV.setText(dateFormatNumber.format(dateTemp));
					dayNumberTV.setTextColor(childFontColorList);
					dayNumberTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res((visualization.equals("middle")) ? R.dimen.sliding_tab_day_selector_num_middle_textSize : R.dimen.sliding_tab_day_selector_num_textSize).getDimensionSp());

				}
			}

			// Starts a new child list when no groups exist (full style) or when this pass added a
			// new month. Otherwise the tab joins the current last group.
			if (groups.isEmpty() || children.size() < groups.size())
			{
				ArrayList<View> childList = new ArrayList<View>();
				childList.add(tab);
				children.add(childList);

			}
			else
			{
				children.get(groups.size() - 1).add(tab);
			}
		}
	}

	/**
	 * Hides the grid fragment if there is one, shows the list container again, re-enables paging
	 * and records the list mode for the options menu.
	 */
	private void displaySchedule()
	{
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment f2 = getChildFragmentManager().findFragmentById(R.id.layout2);
		if (f2 != null)
		{
			ft.hide(f2);
		}

		getView().findViewById(R.id.layout).setVisibility(View.VISIBLE);
		mCalendarPagerSlidingTabStrip.enablePager();

		// commitAllowingStateLoss does not throw if the state was already saved, but the change
		// may then be lost when the fragment is restored.
		ft.commitAllowingStateLoss();
		PrefsCache.getInstance(getApplicationContext()).put("gridView_schedule_displayed", false);

	}

	/**
	 * Removes the top filter bar fragment, hides the list container (INVISIBLE keeps its space)
	 * and stops paging. It then reuses an existing grid pager fragment or puts a new one in
	 * layout2, and records the grid mode.
	 */
	private void displayGridView()
	{

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment f0 = getChildFragmentManager().findFragmentById(R.id.layout_topbar1);
		// Remove totally Top filter bar used for custom filters
		if (f0 != null)
		{
			ft.remove(f0);
		}

		getView().findViewById(R.id.layout).setVisibility(View.INVISIBLE);
		mCalendarPagerSlidingTabStrip.disablePager();

		Fragment f2 = getChildFragmentManager().findFragmentById(R.id.layout2);
		if (f2 != null && f2 instanceof GridViewCalendarPager_F)
		{
			ft.show(f2);
		}
		else
		{
			Fragment newF = new GridViewCalendarPager_F();
			ft.replace(R.id.layout2, newF);
		}


		ft.commitAllowingStateLoss();

		PrefsCache.getInstance(getApplicationContext()).put("gridView_schedule_displayed", true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		// Clearing first keeps items from an earlier build from being added twice when the menu is
		// rebuilt after invalidation.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);

		// The toggle offers the mode not shown now. Clicking it switches views and invalidates the
		// menu, so this method runs again and offers the other item.
		if (GridViewCalendar.isGridViewCalendarAvailable(getApplicationContext()))
		{

			if (PrefsCache.getInstance(getApplicationContext()).get("gridView_schedule_displayed", false))
			{
				MenuItem listViewMenuItem = menu.add("List View");
				MenuItemCompat.setShowAsAction(listViewMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				listViewMenuItem.setIcon(R.drawable.ic_listview);
				listViewMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						displaySchedule();
						getActivity().supportInvalidateOptionsMenu();

						return false;
					}

				});


			}
			else
			{
				MenuItem gridViewMenuItem = menu.add("Grid View");
				MenuItemCompat.setShowAsAction(gridViewMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				gridViewMenuItem.setIcon(R.drawable.ic_gridview);
				gridViewMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{

					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						displayGridView();
						getActivity().supportInvalidateOptionsMenu();

						return false;
					}

				});
			}
		}


		// The filter button appears only when an event filter exists. Its title shows whether the
		// current ScheduleFilters differ from the default.
		if (ScheduleFilter_F.hasEventFilter(getApplicationContext()))
		{
			boolean customFilter = (!(new ScheduleFilters()).isDefaultFilter());
			final String titleString = getString(customFilter ? R.string.filters_on : R.string.filters_off).toUpperCase();
			final MenuItem menuItem = menu.add(titleString);
			// The label view is built on a new thread. It is attached to the menu item only inside
			// Util.runOnUiThread below.
			new Thread(new Runnable()
			{

				@SuppressWarnings("deprecation")
				@Override
				public void run()
				{
					final TextView buttonText = new AzimovTextView(getApplicationContext(), Typeface.BOLD);
					int padding = Util.dpToPixel(6);
					buttonText.setPadding(padding, padding, padding, padding);
					buttonText.setTextSize(12);
					buttonText.setTextColor(Theme.getColor(getApplicationContext(), R.color.actionbar_textColor));
					buttonText.setBackgroundResource(0);
					buttonText.setText(titleString);
					buttonText.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Tapping the label toggles the activity's right drawer, which holds
							// the filter fragment.
							Azimov_Activity activity = (Azimov_Activity)getActivity();
							if (activity.isRightDrawerOpened())
							{
								activity.closeRightDrawer();
							}
							else
							{
								activity.openRightDrawer();
							}
						}
					});

					Util.runOnUiThread(new Runnable()
					{
						@Override
						@SuppressLint("NewApi")
						public void run()
						{
							MenuItemCompat.setActionView(menuItem, buttonText);
							MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
						}
					});

				}
			}).start();


		}
	}

	@Override
	protected View getActionBarCustomView()
	{
		View customView;
		// If disabled return customView from Base Class
		if (!Settings.getBoolean("CONFIG_top_filter_spinner_enabled", false))
		{
			customView = super.getActionBarCustomView();
			return customView;
		}

		// Create SPinner and set Background from Theme
		Spinner spinnerTopFilter = new Spinner(getActivity());
		customView = spinnerTopFilter;
		Reflect.setViewBackgroundDrawable(customView, Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.spinner_background).build());

		// setPopupBackgroundDrawable exists only from API level 16, hence the guard and the
		// separate annotated method.
		if (Reflect.isApiLevelAtLeast(16))
		{
			setTopFilterSpinnerBackground(spinnerTopFilter);
		}


		Cursor topFilterCursor = TopFilter.all();

		spinnerTopFilter.setAdapter(new TopFilterSpinnerAdapter(getActivity(), topFilterCursor));

		// Set previous selected Filter set otherwise -1
		int selectedTopFilterId = TopFilter.getSelected(getApplicationContext());
		int selectedTopFilterPosition = -1;

		// Walks the cursor to find the row whose _ID equals the stored selection. With ids [4, 7,
		// 9] and selection 7 the position becomes 1; if no row matches it stays -1.
		topFilterCursor.moveToFirst();

		for (int index = 0; index < topFilterCursor.getCount(); index++)
		{
			int serial = topFilterCursor.getInt(topFilterCursor.getColumnIndex(BaseColumns._ID));
			if (serial == selectedTopFilterId)
			{
				selectedTopFilterPosition = index;
				break;
			}
			topFilterCursor.moveToNext();
		}
		spinnerTopFilter.setSelection(selectedTopFilterPosition);

		spinnerTopFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads the row id from the view's tag, set by the adapter, then stores it as the
				// selected filter. It posts TopFilter.TopFilterChanged and then RefreshListToday
				// through updateSchedule.
				Integer serial = (Integer)view.getTag();
				TopFilter.select(getApplicationContext(), serial);
				BusProvider.getInstance().post(new TopFilter.TopFilterChanged());

				updateSchedule();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		return customView;
	}

	@SuppressLint("NewApi")
	private void setTopFilterSpinnerBackground(Spinner spinnerTopFilter)
	{
		spinnerTopFilter.setPopupBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.topfilter_spinner_bgColor)));
	}

	/**
	 * The right drawer is disabled while paused; onResume turns it back on only when an event
	 * filter exists.
	 */
	@Override
	public void onPause()
	{
		((Azimov_Activity)getActivity()).disableRightDrawer();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		if (ScheduleFilter_F.hasEventFilter(getApplicationContext()))
		{
			initFiltersDrawer();
		}

		// Sync with server to get always updated schedule with last registration info
		SyncGetMyRegisteredEventSessions.run(getActivity(), new OnSyncFinishListener()
		{
			@Override
			public void onFinish(boolean successStatus, int errCode)
			{
				BusProvider.getInstance().post(new RegistrationSession.OnRegistrationStateChanged(RegistrationSession.STATE.REGISTERED));
			}
		});

		super.onResume();
	}

	/**
	 * Turns the right drawer on and puts a new ScheduleFilter_F in it. It uses the activity's
	 * fragment manager, not the child one, because the drawer belongs to the activity.
	 */
	private void initFiltersDrawer()
	{

		((Azimov_Activity)getActivity()).enableRightDrawer();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.right_drawer, new ScheduleFilter_F());
		ft.commit();

	}

}
