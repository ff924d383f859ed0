/*
 * Drives a day-by-day event schedule screen: it loads the distinct event days from the database,
 * groups them into months, and shows one pager page per day, each with its own event list. The
 * days loader runs first. When it finishes, the day and month lists are rebuilt and the pager, day
 * tab strip, month popup and optional top filter strip are set up. A caller registers each day's
 * list through initAdapterForDayPosition, which maps day position p to loader ID 9900 + p and
 * routes that loader's cursor back to the weakly held list. Filter changes arrive on the Otto bus
 * and restart every registered day loader. The selected day, last visible event and filters
 * survive recreation through onSave and onCreate.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pritelor.core.model.Model;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.DayViewPagerAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.fragments.ScheduleFilter_F;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.interfaces.ScheduleView;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventsQueryBuilder;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.DaySelected;
import com.selbero.azimov.otto.DrawerOpenRequest;
import com.selbero.azimov.otto.ScheduleFilters;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovListViewWithAd;
import com.selbero.azimov.view.AzimovTextView;
import com.selbero.azimov.view.DaySlidingTabStrip;
import com.selbero.azimov.view.FilterTabStrip;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Controller class for Schedule functionality
 */
public class ScheduleController implements LoaderManager.LoaderCallbacks<Cursor>, LifeCycleObserver {

    /**
     * Loader id offset for day to loader ID mapping (to avoid clashes in the ID space)
     */
    private static final int LOADER_ID_OFFSET = 9900;

    /**
     * Loader ID for loading days
     */
    public static final int DAYS_LOADER_ID = 1122;

    /**
     * Item ID of the filter action added in onCreateMenu.
     */
    private static final int MENU_ID_FILTER = 234;
    /**
     * Bundle keys written by onSave and read back in onCreate.
     */
    private static final String TOP_FILTER = "top_filter";
    private static final String STATE_LAST_SELECTED_DAY = "state_last_selected_day";
    private static final String STATE_LAST_EVENT = "state_last_event";
    /**
     * Index of the "day" column, the only column selected by the days query.
     */
    private static final int COL_DAY = 0;
    /**
     * Matches the yyyy-MM-dd text produced by SQLite's date() in the days query; it is parsed in
     * the festival time zone.
     */
    private final String sqlDatePattern = "yyyy-MM-dd";
    //event days in millis, by position
    List<Long> mEventDays = new ArrayList<>();
    private final ScheduleView mScheduleView;
    private final Context mContext;
    /**
     * One entry per run of consecutive days that share a month, in cursor order.
     * positionOfFirstEventDay indexes mEventDays.
     */
    private List<MonthTuple> mMonths = new ArrayList<>();
    /**
     * Despite its name, this holds a Calendar month value (0-11), not an index into mMonths.
     * clearData sets it to -1 so the next updateMonthText always redraws the label.
     */
    private int mSelectedMonthPosition = 0;
    /**
     * Maps a day position to its list. The keys decide which loaders reloadAllEventAdapters
     * restarts. Entries whose list has been collected are dropped when that day's results arrive.
     */
    private Map<Integer, WeakReference<AzimovListViewWithAd<RowAdapter>>> mListViewMap = new HashMap<>();
    private DayViewPagerAdapter mDayPagerAdapter;
    private static final String TAG = ScheduleController.class.toString();
    private Activity mActivity;
    private LoaderManager mLoadingManger;
    /**
     * Replaced wholesale by a bus event or by restored state, and serialized in onSave.
     */
    private ScheduleFilters mScheduleFilters = new ScheduleFilters();
    /**
     * -1 means no day chosen yet, which makes selectDayInPager pick one.
     */
    private int mCurrentDayPosition = -1;
    private boolean mIgnoreNextDaySelectorScroll = false;
    /**
     * Each row carries its event serial in its view tag. The click builds an Event from that
     * serial alone and opens its details.
     */
    private View.OnClickListener mEventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //get the serial
            long eventSerial = EventAdapter.getEventSerialFromViewTag(view);

            Event event = new Event(eventSerial);
            event.openDetails();
        }
    };
    /**
     * Attached to the day strip. Only page selection triggers any work.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // no action needed
        }


        // Runs when the pager settles on a new day. It posts DaySelected, handles the per-day
        // scroll memory and refreshes the month label.
        @Override
        public void onPageSelected(int position) {
            // Selection storing
            onDayChange(position);
            //individual day selection indicator for ui consistency
            mIgnoreNextDaySelectorScroll = true;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //no action needed
        }
    };
    /**
     * Clears the flag set in onPageSelected on the first strip scroll after a page change.
     */
    private DaySlidingTabStrip.OnDayScrollListener mDayScrollListener = new DaySlidingTabStrip.OnDayScrollListener() {
        @Override
        public void onScroll(int leftShowingPosition) {
            if (mIgnoreNextDaySelectorScroll) {
                mIgnoreNextDaySelectorScroll = false;
            }
        }
    };
    //last shown event position of the current day list
    private int mLastEventShownPos = -1;

    /**
     * processArgs runs before the loader manager is fetched, so a top filter passed in args is
     * already in place when the first event loaders build their queries.
     */
    public ScheduleController(ScheduleView scheduleView, Nav args) {
        mScheduleView = scheduleView;
        mContext = Controller.getContext();
        mActivity = mScheduleView.getActivity();
        processArgs(args);
        mLoadingManger = mScheduleView.getLoaderManager();

    }

    /**
     * Delivered only between onStart and onStop, while registered on the bus. It invalidates the
     * options menu so the filter button label (on/off) is rebuilt, then reloads every day list.
     */
    @Subscribe
    public void onNewScheduleFilters(ScheduleFilters scheduleFilters) {
        mScheduleFilters = scheduleFilters;
        mScheduleView.invalidateOptionsMenu();
        reloadAllEventAdapters();
    }

    /**
     * Uses the same ID mapping as initAdapterForDayPosition, so onCreateLoader sends each restart
     * to getEventLoader, which builds a query from the new filters.
     */
    private void reloadAllEventAdapters() {
        Set<Integer> validDayViewPositions = mListViewMap.keySet();
        for (int dayViewPostition : validDayViewPositions) {
            int loaderId = getLoaderIdWithOffset(dayViewPostition);
            mLoadingManger.restartLoader(loaderId, null, ScheduleController.this);
        }
    }


    /**
     * Null args or a top filter of -1 leave the default filters untouched.
     */
    private void processArgs(Nav args) {
        if (args != null) {
            int topFilter = args.getTopFilter();
            if (topFilter != -1) {
                mScheduleFilters.setTopFilterSerial(topFilter,false);
            }
        }
    }

    /**
     * Posts the selection first so listeners hear about it even when the position is unchanged.
     */
    private void onDayChange(int newPosition) {
        // Notify any listeners
        BusProvider.post(new DaySelected(newPosition));

        //Keep track of the last position in this schedule day only for UI consistency
        if (mCurrentDayPosition != newPosition) {
            // When a saved scroll position exists, moving to a different day resets it to 0, so
            // the new day's list opens at the top instead of at the old day's offset. A value of
            // -1 is kept, so the list still scrolls to the closest time.
            if (mLastEventShownPos != -1) {
                mLastEventShownPos = 0;
            }
            mCurrentDayPosition = newPosition;
        }

        // Update UI
        updateMonthText(newPosition);
    }

    /**
     * Touches the label only when the month value changes. This skips redundant setText calls
     * while paging within one month.
     */
    private void updateMonthText(int newPosition) {
        int selectedMonth = getMonthFromDayPosition(newPosition);
        if (selectedMonth != mSelectedMonthPosition) {
            mSelectedMonthPosition = selectedMonth;
            TextView txtMonth = mScheduleView.getMonthText();
            String displayMonth = getMonthString(selectedMonth);
            txtMonth.setText(displayMonth);
        }
    }

    /**
     * Returns the month of the last tuple whose first day position is not after the given day.
     * With tuples (6,0),(7,5), day 3 stops at the second tuple (5 > 3) and returns 6. Day 7
     * reaches the last tuple and returns 7. The first tuple always starts at position 0, so
     * previousMonth is set before a later tuple can exceed a non-negative day. An empty mMonths
     * gives 0.
     */
    private int getMonthFromDayPosition(int day) {
        MonthTuple previousMonth = null;
        int month = 0;
        for (int c = 0; c < mMonths.size(); c++) {
            MonthTuple currentMonth = mMonths.get(c);
            if (currentMonth.positionOfFirstEventDay > day) {
                month = previousMonth.month;
                break;
            } else if (c == mMonths.size() - 1) {
                month = currentMonth.month;
                break;
            }
            previousMonth = currentMonth;
        }
        return month;
    }

    /**
     * Begin load of the schedule
     */
    public void loadSchedule() {
        // initLoader reuses an existing days loader and its data if one is registered; otherwise
        // onCreateLoader is called.
        mLoadingManger.initLoader(DAYS_LOADER_ID, null, this);
    }

    /**
     * Setup inner components
     */
    private void initComponents() {
        // The pager and its adapter must exist before the tab strip is attached to it.
        ViewPager pager = initViewPager();
        initTabStrip(pager);
        initTopFilter();
    }

    private void initTopFilter() {
        // The strip is shown if either setting is enabled and there are top filters to offer.
        boolean show_topfilters = Settings.getBoolean("CONFIG_enable_schedule_tab_top_filter", false) || Settings.getBoolean("CONFIG_enable_schedule_topfilter_selector_rollover", false);

        if (show_topfilters && !TopFilter.isEmpty()) {

            // Finds the tab matching the current filter serial. The last match wins, and an
            // unmatched serial falls back to tab 0.
            int filterSerial = mScheduleFilters.getTopFilterSerial();
            int[] initialFilterArray = TopFilter.getTopFilterSerials(true);
            int initialFilterPosition = 0;
            for (int c = 0; c < initialFilterArray.length; c++) {
                if (initialFilterArray[c] == filterSerial) {
                    initialFilterPosition = c;
                }
            }

            FilterTabStrip tabStrip = mScheduleView.getTopFilterView();
            tabStrip.setVisibility(View.VISIBLE);
            // Writes the tab's serial into the shared filter object and posts it. While
            // registered, onNewScheduleFilters receives it and reloads every day list.
            tabStrip.setOnFilterChangeListener(new FilterTabStrip.OnFilterChangeListener() {
                @Override
                public void onTabChange(int filterSerial, int filterPosition) {
                    mScheduleFilters.setTopFilterSerial(filterSerial,false);
                    BusProvider.post(mScheduleFilters);
                }
            });

            tabStrip.setCurrentItem(initialFilterPosition);

        }

    }

    private ViewPager initViewPager() {
        // The adapter receives this controller, which supplies the day count, adapters and per-day
        // loader registration.
        mDayPagerAdapter = new DayViewPagerAdapter(mActivity, this);
        ViewPager pager = mScheduleView.getViewPager();
        pager.setAdapter(mDayPagerAdapter);
        return pager;
    }

    private void initTabStrip(ViewPager pager) {
        DaySlidingTabStrip dayStrip = mScheduleView.getDayPagerStrip();
        dayStrip.setViewPager(pager);
        dayStrip.setOnPageChangeListener(mPageChangeListener);
        dayStrip.setOnScrollListener(mDayScrollListener);
        styleDayStrip();
        dayStrip.setShouldExpand(true);
    }

    private void styleDayStrip() {
        DaySlidingTabStrip daySlidingTabStrip = this.mScheduleView.getDayPagerStrip();

        // Background comes from the theme's sliding tab color resource.
        daySlidingTabStrip.setBackgroundColor(Theme.GetColor.with(this.mContext).res(R.color.sliding_tab_bg).getColor());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case DAYS_LOADER_ID:
                loader = getDaysLoader();
                if (loader.isReset()) {
                    Log.d("TAG", "RESeT");
                } else {
                    loader = null;
                }
                break;
            default:
                //standard query, loader is day position + offset
                loader = getEventLoader(id);
        }
        return loader;
    }

    /**
     * Reverses the offset: ID 9903 becomes position 3, whose millis in mEventDays select the day
     * the filters query. The position must be within mEventDays.
     */
    private Loader<Cursor> getEventLoader(int day) {
        int dayPosition = day - LOADER_ID_OFFSET;
        long dayAsLong = getDayFromPositionInCurrentMonth(dayPosition);
        EventsQueryBuilder eventsQueryBuilder = mScheduleFilters.getQuery(dayAsLong);


        Loader<Cursor> loader = eventsQueryBuilder.getSqlCursorLoader();
        return loader;
    }

    /**
     * Despite its name, indexes the whole list of event days, not just one month. An out-of-range
     * position throws IndexOutOfBoundsException.
     */
    public long getDayFromPositionInCurrentMonth(int position) {
        return mEventDays.get(position);
    }

    private Loader<Cursor> getDaysLoader() {
        // getOffset returns milliseconds, so dividing by 1000 and 3600 gives whole hours, with
        // integer division truncating any fraction.
        int timeZoneOffset = DateUtil.getFestivalTimeZone().getOffset(Model.currentDateTime().getTime()) / 1000 / (60 * 60);
        int midnightOffset = DateUtil.getMidnight_hour();
        // The shift moves stored times into festival-local time and then back by the midnight
        // hour. With a +1 zone and a midnight hour of 4, the offset is -3, so an event at 02:00
        // stored time (03:00 local) is grouped into the previous day.
        int offset = (timeZoneOffset - midnightOffset);

        // GROUP BY day yields one row per shifted date. Only events with a start time that are
        // flagged show_whatson=1 count.
        String sql = "SELECT date(time_start, '" + offset + " hour') AS day FROM event WHERE time_start IS NOT NULL AND show_whatson=1 GROUP BY day ORDER BY time_start";
        SqlQuery query = new SqlQuery();
        query.sqlAppend(sql);
        Loader<Cursor> loader = new SqlCursorLoader(mContext, query);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, @Nullable Cursor data) {
        switch (loader.getId()) {
            case DAYS_LOADER_ID:
                if (mScheduleView.getActivity() != null) {
                    clearData();
                    getDatesFromCursor(data);
                    initSchedule();
                }

                break;
            default:
                updateListView(loader.getId(), data);
        }
    }

    private void clearData() {
        mMonths = new ArrayList<>();
        mEventDays = new ArrayList<>();
        // -1 matches no month, so the label is refreshed on the next day change.
        mSelectedMonthPosition = -1;
    }

    private void updateListView(int dayPositionWithOffset, Cursor data) {
        // A null cursor leaves the list's current adapter contents in place.
        if (data != null) {
            int dayPosition = dayPositionWithOffset - LOADER_ID_OFFSET;
            WeakReference<AzimovListViewWithAd<RowAdapter>> listViewReferfence = mListViewMap.get(dayPosition);
            // No entry means no list is registered for that day, so the cursor is not applied.
            if (listViewReferfence != null) {
                //new data is ideally coming in for a list for the day that is valid

                final AzimovListViewWithAd<RowAdapter> listView = listViewReferfence.get();
                if (listView != null) {
                    swapAdapterCursor(data, listView);

                    // A saved position, restored or reset to 0 on day change, takes priority over
                    // the closest-time scroll.
                    if (mLastEventShownPos >= 0) {
                        //create a final copy to use in the anonymous class
                        final AzimovListViewWithAd<RowAdapter> fListView = listView;
                        // Deferred with post instead of scrolling straight after the cursor swap.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when the Runnable runs, not when it was posted.
                                fListView.scrollToItem(mLastEventShownPos);
                            }
                        });
                    } else {
                        //last event pos is invalid probably a first load, scroll to nearest time
                        if (mCurrentDayPosition == dayPosition) {
                            scrollToClosestTime(data, listView);
                        }
                    }

                } else {
                    // null ref remove entry from map
                    mListViewMap.remove(dayPosition);
                }

            }
        }
    }

    /**
     * Scroll to the event position closest to the current time
     *
     * @param data     cursor of the day's events
     * @param listView list to scroll
     */
    private void scrollToClosestTime(Cursor data, AzimovListViewWithAd listView) {
        // A linear scan for the smallest absolute distance between start time and now. The strict
        // comparison keeps the earlier row on ties. With now at 14:00 and rows at 13:00, 14:30 and
        // 15:00, the distances are 60, 30 and 60 minutes, so row 1 is chosen. An empty cursor
        // scrolls to 0.
        if (data != null) {
            int pos = 0;
            int timeCol = data.getColumnIndex("time_start");
            long curTimeMilli = Model.currentDateTime().getTime();
            long previousDifference = Long.MAX_VALUE;
            // Rewinds before iterating, because the cursor may already have been moved.
            data.moveToPosition(-1);
            int row = 0;
            while (data.moveToNext()) {
                String date = data.getString(timeCol);
                Date eventTime = DateUtil.datetime_from_utc(date);

                if (previousDifference > Math.abs(eventTime.getTime() - curTimeMilli)) {
                    previousDifference = Math.abs(eventTime.getTime() - curTimeMilli);
                    pos = row;
                }

                row++;
            }
            listView.scrollToItem(pos);
        }
    }

    private void swapAdapterCursor(Cursor data, AzimovListViewWithAd<RowAdapter> listView) {
        RowAdapter adapter = listView.getAdapter();
        adapter.swapCursor(data);
    }

    private void initSchedule() {
        // Builds the month popup from mMonths before initDays creates the pager and selects a day.
        initMonthSelector();
        initDays();
    }

    private void selectClosestDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(Model.currentDateTime());
        //set to offset midnight which is treated as part of the last day
        cal.add(Calendar.HOUR, DateUtil.getMidnight_hour() * -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long currentDate = cal.getTimeInMillis();
        int selectedDay = -1;
        // Counts event days at or before today, so selectedDay ends on the last such day. With
        // days D1, D2, D3 and today equal to D2, D1 gives 0, D2 (difference 0) gives 1, and D3 is
        // in the future and breaks, so 1 is selected. Today after all days selects the last one.
        for (long day : mEventDays) {
            //if day is in the future stop, the previous day is chosen
            if ((currentDate - day) < 0) {
                break;
            }
            selectedDay++;
        }

        //no selection made select first day
        if (selectedDay == -1) {
            selectedDay = 0;
        }
        selectDayInStrip(selectedDay);
        mCurrentDayPosition = selectedDay;

    }

    private void initDays() {
        initComponents();
        selectDayInPager();


    }

    /**
     * With no stored selection, the closest day is chosen by default. A restored selection instead
     * refreshes the month label and moves the pager to it.
     */
    private void selectDayInPager() {
        if (mCurrentDayPosition < 0) {
            boolean selectClosestDay = Settings.getBoolean("CONFIG_schedule_select_closest_day", true);
            if (selectClosestDay) {
                selectClosestDay();
            } else {
                //set current position to 1 for consistent behaviour
                mCurrentDayPosition = 1;
            }

        } else {
            //existing selection update ui for this and keep the position
            updateMonthText(mCurrentDayPosition);
            mScheduleView.getViewPager().setCurrentItem(mCurrentDayPosition);
        }
    }

    private void initMonthSelector() {
        // Without any months the label and popup are left untouched.
        if (mMonths.size() != 0) {
            final TextView monthText = mScheduleView.getMonthText();
            monthText.setText(getMonthAtPosition(0));
            final PopupMenu monthPopup = new PopupMenu(mScheduleView.getActivity(), monthText);
            Menu menu1 = monthPopup.getMenu();
            int dayCount = 0;
            for (MonthTuple month : mMonths) {
                int monthInt = month.month;
                // The item ID is the index into mMonths; dayCount counts months, not days. The
                // click handler relies on this.
                menu1.add(0, dayCount, dayCount, getMonthString(monthInt));
                dayCount++;
            }
            monthPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int position = item.getItemId();
                    // Both sides are Calendar month values, so picking the month already shown
                    // does nothing.
                    if (mMonths.get(position).month != mSelectedMonthPosition) {
                        mSelectedMonthPosition = mMonths.get(position).month;
                        String month = getMonthAtPosition(position);
                        monthText.setText(month);
                        // Jumps the pager to the first event day of the chosen month.
                        int slidePosition = mMonths.get(position).positionOfFirstEventDay;
                        selectDayInStrip(slidePosition);
                    }
                    return true;
                }
            });
            // The popup only opens when there is more than one month to choose from.
            if (mMonths.size() > 1)
                monthText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        monthPopup.show();
                    }
                });
        }

    }

    private void selectDayInStrip(int slidePosition) {
        ViewPager pager = mScheduleView.getViewPager();
        pager.setCurrentItem(slidePosition);
    }

    private String getMonthAtPosition(int position) {
        MonthTuple tuple = mMonths.get(position);
        return getMonthString(tuple.month);
    }

    private String getMonthString(Integer month) {
        // Uses the Calendar month (0-11) as an index into the default locale's month names, so 6
        // yields July in English.
        return new DateFormatSymbols().getMonths()[month];
    }

    /**
     * Init list of event days and the months to be shown in the top dropdown
     *
     * @param data cursor of days
     */
    private void getDatesFromCursor(@Nullable Cursor data) {
        // Relies on the query's ORDER BY time_start. A new tuple starts whenever a row's month
        // differs from the previous row's, with count as its first day position. Two days in one
        // month followed by one in the next give tuples (m,0) and (m+1,2). A null cursor leaves
        // both lists empty.
        if (data != null) {
            int currentMonth = -1;
            int count = 0;

            data.moveToFirst();

            SimpleDateFormat formatter = new SimpleDateFormat(sqlDatePattern, Locale.US);
            formatter.setTimeZone(DateUtil.getFestivalTimeZone());

            while (!data.isAfterLast()) {
                //build day & month meta data for tab pager ui
                String sqlDateString = data.getString(COL_DAY);
                try {

                    //start parsing and building tuples
                    Date date = formatter.parse(sqlDateString);

                    // Calendar uses the festival zone, so the month and the stored millis both
                    // refer to festival-local midnight of the parsed date.
                    Calendar calendar = Calendar.getInstance(DateUtil.getFestivalTimeZone());
                    calendar.setTimeInMillis(date.getTime());
                    int month = calendar.get(Calendar.MONTH);

                    if (currentMonth != month) {
                        MonthTuple monthTuple = new MonthTuple(month, count);
                        mMonths.add(monthTuple);
                        currentMonth = month;
                    }

                    mEventDays.add(calendar.getTimeInMillis());

                    count++;
                    data.moveToNext();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TOP_FILTER)) {
                mScheduleFilters = (ScheduleFilters) savedInstanceState.getSerializable(TOP_FILTER);
            }

            mCurrentDayPosition = savedInstanceState.getInt(STATE_LAST_SELECTED_DAY, -1);
            mLastEventShownPos = savedInstanceState.getInt(STATE_LAST_EVENT, -1);
        }
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {

    }

    @Override
    public void onSave(Bundle toSave) {
        // Filters, selected day and scroll position are the state that onCreate restores.
        toSave.putSerializable(TOP_FILTER, mScheduleFilters);
        toSave.putInt(STATE_LAST_SELECTED_DAY, mCurrentDayPosition);
        toSave.putInt(STATE_LAST_EVENT, mLastEventShownPos);
    }

    @Override
    public void onStop() {
        // Matches the register in onStart, so filter events are only handled while started.
        BusProvider.unregister(this);
    }

    @Override
    public void onStart() {
        BusProvider.register(this);
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

        // Re-announces the current day to bus listeners. The value may still be -1 before any day
        // is chosen.
        BusProvider.post(new DaySelected(mCurrentDayPosition));
    }

    @Override
    public void onPause() {
        // save the scroll position of the current loaded list
        WeakReference<AzimovListViewWithAd<RowAdapter>> listViewRef =
                mListViewMap.get(mCurrentDayPosition);
        if (listViewRef != null) {
            AzimovListViewWithAd<RowAdapter> listView = listViewRef.get();
            if (listView != null) {
                mLastEventShownPos = listView.getFirstVisibleItem();
            }
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Counts all loaded event days across every month; the pager uses this as its page count.
     */
    public int getNumberOfDaysInMonth() {
        return mEventDays.size();
    }

    /**
     * Creates a fresh adapter on each call, with no cursor until the day's loader delivers one.
     */
    public RowAdapter getEventAdapter() {
        EventAdapter mAdapter = EventAdapter.newInstance((FragmentActivity) mActivity, null, mEventClickListener, "");
        mAdapter.setShowNameIndexSectionHeader(Settings.getBoolean("CONFIG_schedule_enable_name_index_sections", false));
        return mAdapter;
    }

    /**
     * The list must be registered before the restart so updateListView can find it. restartLoader
     * forces a fresh query even if a loader with this ID already exists. A later call for the same
     * position replaces the earlier list.
     */
    public void initAdapterForDayPosition(AzimovListViewWithAd<RowAdapter> listView, int dayPosition) {

        int loaderId = getLoaderIdWithOffset(dayPosition);

        mListViewMap.put(dayPosition, new WeakReference<>(listView));
        mLoadingManger.restartLoader(loaderId, null, this);
    }

    private int getLoaderIdWithOffset(int dayPosition) {
        // Position 3 gives 9903. DAYS_LOADER_ID (1122) lies below the offset, so it never clashes
        // with a non-negative day position.
        return (LOADER_ID_OFFSET + dayPosition);
    }

    /**
     * The filter button appears only when event filters exist. Its label shows whether the current
     * filters differ from the default, and onNewScheduleFilters invalidates the menu so the label
     * is rebuilt.
     */
    public Menu onCreateMenu(Menu menu, MenuInflater inflater) {

        if (ScheduleFilter_F.hasEventFilter(mContext)) {
            //set up a filter button
            boolean isDefaultFilter = mScheduleFilters.isDefaultFilter();
            int filterNameResId = isDefaultFilter ? R.string.filters_off : R.string.filters_on;
            String title = mContext.getString(filterNameResId).toUpperCase();

            //create custom button
            TextView buttonText = new AzimovTextView(mContext, 1);

            int padding = Util.dpToPixel(6);
            buttonText.setPadding(padding, padding, padding, padding);
            buttonText.setTextSize(12);
            buttonText.setTextColor(Theme.getColor(mContext, R.color.actionbar_textColor));
            buttonText.setBackgroundResource(0);
            buttonText.setText(title);
            buttonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //ask the drawer to toggle its open state on the right edge
                    BusProvider.post(new DrawerOpenRequest(Gravity.RIGHT, DrawerOpenRequest.RequestType.toggle));
                }
            });

            // The custom text view becomes the item's action view and handles taps itself, posting
            // a toggle request for the right-edge drawer.
            MenuItem item = menu.add(0, MENU_ID_FILTER, 0, title);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            MenuItemCompat.setActionView(item, buttonText);


        }

        return menu;
    }

    /**
     * Pairs a Calendar month value with the index in mEventDays of that month's first event day.
     */
    private class MonthTuple {
        /**
         * Numeric representation for month
         */
        public final int month;
        /**
         * Position of the first event day in this month
         */
        public final int positionOfFirstEventDay;

        public MonthTuple(int month, int dayPos) {
            this.month = month;
            this.positionOfFirstEventDay = dayPos;
        }
    }
}
