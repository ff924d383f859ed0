/*
 * Builds an event filter screen as one scrolling list: a MergeAdapter stacks section headers, top
 * filter rows, a show-more toggle, a time slider, proximity and price tabs, a friends switch and
 * category rows, each included only when its config flag allows. The filter state is one static
 * ScheduleFilters object shared by every instance and returned by getScheduleFilters. Each user
 * change mutates that object, then applyChanges refreshes the clear button and posts the object on
 * the Otto bus. onNewScheduleFilters swaps in a posted object and rebuilds the list. Top filters
 * and categories arrive through cursor loaders started by launchLoader, which hides the list until
 * onLoadFinished hands the cursor to the matching adapter.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryFilterAdapter;
import com.selbero.azimov.adapter.TopFilterAdapter;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Price;
import com.selbero.azimov.model.Proximity;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TimeFilter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.ScheduleFilters;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovListView;
import com.selbero.azimov.view.AzimovSwitch;
import com.selbero.azimov.view.HorizontalTabsView;
import com.selbero.azimov.view.RangeSeekBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * A complex filter for the events
 *
 * @see ScheduleFilters
 */
public class ScheduleFilter_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag; used when formatHour cannot parse an hour.
     */
    private static final String TAG = "ScheduleFilter_F";
    private static final String FILTER_UPDATE = "filter_update";
    /**
     * The loader id for the top filters
     */
    public static final int LOADER_TOP_FILTERS = 0;
    /**
     * The loader id for the categories
     */
    public static final int LOADER_CATEGORIES = 1;
    /**
     * The category adapter
     */
    private CategoryFilterAdapter mCategoryAdapter;
    /**
     * The top filter adapter
     */
    private TopFilterAdapter mTopFilterAdapter;
    /**
     * A static reference to the event filters
     */
    private static ScheduleFilters sScheduleFilters = new ScheduleFilters();
    /**
     * The category serial when going into sub categories
     */
    private long mCategorySerial = -1;
    /**
     * Advanced filters visible state
     */
    private boolean mIsAdvancedFiltersShown;
    /**
     * Understand when the time slider is changed
     */
    private boolean mRangeChanged = false;

    /**
     * Inflates the screen layout with no parent; the list contents are added later by initDataset
     * through setListAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filters, null);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so mCategorySerial, mIsAdvancedFiltersShown
        // and the adapters keep their values across a rotation.
        setRetainInstance(true);
    }

    /**
     * Swaps the list and the custom progress view. It does nothing before the view exists or if
     * the layout lacks either view.
     */
    @Override
    public void setListShown(boolean shown) {
        // Custom progress view

        if (null != getView()) {
            View progress = getView().findViewById(R.id.empty_progress);
            View list = getView().findViewById(android.R.id.list);

            if (null != progress && null != list) {
                if (!shown) {
                    list.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    /**
     * Handles schedule filter updates. Reinits the UI
     *
     * @param scheduleFilters the filters to display
     */
    @Subscribe
    public void onNewScheduleFilters(final ScheduleFilters scheduleFilters) {
        // Replacing the static reference also changes what getScheduleFilters returns to every
        // other caller, before the list is rebuilt from it.
        sScheduleFilters = scheduleFilters;
        initDataset();
    }

    /**
     * Init the data shown
     */
    @Override
    protected void initDataset() {
        // Every rebuild starts with a new MergeAdapter; the init methods below reassign
        // mTopFilterAdapter and mCategoryAdapter, so older adapters are dropped with the old merge
        // adapter.
        final MergeAdapter mergeAdapter = new MergeAdapter();

        initBackButton();
        // No need to wait for loaders
        setListShown(true);

        // Inside a subcategory, only the category section is built; top filters, the toggle, time,
        // proximity, friends and price are all skipped.
        final boolean isShowingSubCategories = isInsideCategory();

        // Top filters sit at the head of the root level only; the show-more toggle is added only
        // when at least one advanced section is enabled by config.
        if (isTopFilterEnabled() && !isShowingSubCategories) {
            initTopFilters(mergeAdapter);

            if (hasAdvancedFilter(getApplicationContext())) {
                initAdvancedFiltersToggle(mergeAdapter);
            }
        }

        // Advanced sections show either when there is no top filter at all, so nothing can
        // collapse them, or when the user expanded them. Example: top filter enabled and collapsed
        // yields only the header, the top filter rows and the toggle.
        if (!isTopFilterEnabled() || mIsAdvancedFiltersShown) {
            if (!isShowingSubCategories) {
                if (isTimeEnabled()) {
                    initTimeSlider(mergeAdapter);
                }

                if (isDistanceEnabled()) {
                    initProximityTabs(mergeAdapter);
                }

                if (isFriendsEnabled(getApplicationContext())) {
                    initFriends(mergeAdapter);
                }
                if (isPriceEnabled()) {
                    initPrice(mergeAdapter);
                }
            }

            // Categories are the only section that is also built inside a subcategory, where they
            // list that level's children.
            if (isCategoriesEnabled(getApplicationContext())) {
                initCategories(mergeAdapter);
            }
        }

        // Run after the sections so the clear button reflects the current filter and category
        // level.
        initClearButton();

        // update the selected count when the advanced filters are hidden
        if (!mIsAdvancedFiltersShown){
            // Passing an empty set makes the intersection size 0, so the selected count label is
            // hidden in every case while collapsed.
            populateSelectedSubCategoriesCount(Collections.<Long>emptySet());
        }

        // Installing the new adapter replaces whatever the previous rebuild showed.
        setListAdapter(mergeAdapter);
    }

    /**
     * Add Advanced Filters Toggle
     */
    private void initAdvancedFiltersToggle(final MergeAdapter mergeAdapter) {
        // The row's label and arrow show the action a tap will take: show more while collapsed,
        // show less while expanded.
        View advFiltersToggle = View.inflate(getApplicationContext(), R.layout.advanced_filters, null);

        final TextView titleTV = (TextView) advFiltersToggle.findViewById(R.id.advanced_filters_title);
        final ImageView arrowIV = (ImageView) advFiltersToggle.findViewById(R.id.advanced_filters_arrow);

        if (mIsAdvancedFiltersShown) {
            titleTV.setText(getString(R.string.filters_advanced_show_less));
            arrowIV.setImageResource(R.drawable.showall_uparrow);
        } else {
            titleTV.setText(getString(R.string.filters_advanced_show_more));
            arrowIV.setImageResource(R.drawable.showall_downarrow);
        }

        advFiltersToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the flag and rebuilding the whole list adds or drops the advanced
                // sections through the check in initDataset.
                mIsAdvancedFiltersShown = !mIsAdvancedFiltersShown;
                initDataset();
            }
        });

        mergeAdapter.addView(advFiltersToggle);
    }

    /**
     * Init the back button
     */
    private void initBackButton() {
        // The back button only shows while browsing below the root category level.
        final View btn = getView().findViewById(R.id.back);
        if (isInsideCategory()) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A parent serial of 0 means the parent is the root, which this fragment
                    // stores as -1. Example: leaving a first-level category returns to the root
                    // list; leaving a deeper one moves up to its parent.
                    long parentCategory = EventCategory.getParentSerial(mCategorySerial);
                    if (parentCategory == 0) {
                        mCategorySerial = -1;
                    } else {
                        mCategorySerial = parentCategory;
                    }
                    initDataset();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Init the clear button
     */
    private void initClearButton() {
        // The clear button only shows at the root level and when the filters differ from their
        // defaults.
        final View btn = getView().findViewById(R.id.clear_btn);
        if (!(sScheduleFilters.isDefaultFilter() || isInsideCategory())) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearFilters();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Are we inside a category
     *
     * @return
     */
    private boolean isInsideCategory() {
        // -1 marks the root category level; any other value is the serial of the category whose
        // children are listed.
        return mCategorySerial != -1;
    }

    /**
     * Clear all filters
     */
    private void clearFilters() {
        // Reset the state first, rebuild so every widget shows the cleared values, then broadcast
        // the cleared filters.
        sScheduleFilters.clear();
        initDataset();
        applyChanges();
    }

    /**
     * Init the top filters
     *
     * @param mergeAdapter
     */
    private void initTopFilters(final MergeAdapter mergeAdapter) {
        // The header text comes from Settings, with the filters string resource as the fallback.
        final View iv = ViewUtil.MakeSectionHeaderItem.with(getActivity(), Settings.getString("SEMANTICS_filter_screen_filter", R.string.filters)).getView();
        mergeAdapter.addView(iv);

        // The adapter receives the current top filter serial so the selected row can be marked
        // before the loader returns.
        mTopFilterAdapter = new TopFilterAdapter(getApplicationContext(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Set the top filter serial
                        //
                        final Integer newSerial = (Integer) view.getTag();
                        // The row tag carries the top filter serial as an Integer.
                        sScheduleFilters.setTopFilterSerial(newSerial, true);

                        // set the new serial in the adapter
                        //
                        mTopFilterAdapter.updateTopFilter(newSerial);
                        // notifyDataSetChanged redraws the rows so the selection mark moves to the
                        // tapped filter.
                        mTopFilterAdapter.notifyDataSetChanged();

                        // If the categories are shown, they need to get updated also
                        //
                        if (isCategoriesEnabled(getApplicationContext()) && mIsAdvancedFiltersShown) {
                            // The category query depends on the top filter serial (see
                            // onCreateLoader), so visible categories must be reloaded after a
                            // change.
                            loadCategories();
                        }

                        // Update the clear button and broadcast the filters
                        //
                        applyChanges();
                    }
                }, sScheduleFilters.getTopFilterSerial());

        mergeAdapter.addAdapter(mTopFilterAdapter);
        // Hides the list until the top filter cursor arrives in onLoadFinished.
        launchLoader(LOADER_TOP_FILTERS);
    }

    /**
     * Load categories
     */
    private void loadCategories() {
        // Restarts the category loader so the query picks up the current top filter, level and
        // selection.
        launchLoader(LOADER_CATEGORIES);
    }

    /**
     * Init the category adapter
     *
     * @param mergeAdapter
     */
    private void initCategories(final MergeAdapter mergeAdapter) {

        final String str;

        // The header shows the generic categories title at the root and the current category's
        // name inside one.
        if (!isInsideCategory()) {
            str = Settings.getString("SEMANTICS_filter_screen_categories", R.string.filters_categories);
        } else {
            str = EventCategory.getName(mCategorySerial);
        }

        final View iv = ViewUtil.MakeSectionHeaderItem.with(getActivity(), str).prefix("schedule_filter_").getView();
        mergeAdapter.addView(iv);

        final EventCategory eventCategory = new EventCategory(mCategorySerial);
        // The leaf categories under the current level; the All row and the selected count both
        // work on this set.
        final Set<Long> leavesCategories = eventCategory.getLeavesCategories(getApplicationContext());

        final View allCategoriesView;

        // The All row exists only inside a category; at the root the reference stays null so
        // initAllSelected ignores it.
        if (isInsideCategory()) {

            final LayoutInflater inlfater = LayoutInflater.from(getActivity());
            final View allView = inlfater.inflate(R.layout.row_1or2lines_checkable, null);
            allView.findViewById(R.id.arrow).setVisibility(View.GONE);
            ((ImageButton) allView.findViewById(R.id.checkmark)).setImageDrawable(Theme.getDrawableSelector(getApplicationContext(), R.drawable.btn_checkmark));
            ((TextView) allView.findViewById(R.id.title)).setText(R.string.all);
            allView.findViewById(R.id.favorite).setVisibility(View.GONE);
            allView.findViewById(R.id.thumbnail).setVisibility(View.GONE);
            // Sets the All checkmark from the current filters before the row is shown.
            initAllSelected(allView, leavesCategories);
            allView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final View checkmark = v.findViewById(R.id.checkmark);
                    // A tap flips the checkmark and then adds or removes every leaf of this
                    // category at once.
                    final boolean newChecked = !checkmark.isSelected();
                    checkmark.setSelected(newChecked);
                    if (newChecked) {
                        sScheduleFilters.addCategoryFilters(leavesCategories);
                    } else {
                        sScheduleFilters.removeCategoryFilters(leavesCategories);
                    }
                    // Reload so each category row shows the new selection, update the count label,
                    // then broadcast.
                    loadCategories();
                    populateSelectedSubCategoriesCount(leavesCategories);
                    applyChanges();
                }
            });
            allCategoriesView = allView;
            mergeAdapter.addView(allCategoriesView);
        } else {
            allCategoriesView = null;
        }
        // The adapter receives the selected category set so rows can show their checked state.
        mCategoryAdapter = new CategoryFilterAdapter(getApplicationContext(), "event", new View.OnClickListener() {
            /**{@inheritDoc} */
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                // Only rows tagged with a Long serial react; other taps are ignored.
                if (object != null && object instanceof Long) {
                    final long serial = (Long) object;
                    final View checkmark = v.findViewById(R.id.checkmark);
                    // A visible checkmark marks a selectable category; a row without one is a
                    // parent, and tapping it opens its children below.
                    if (checkmark.getVisibility() == View.VISIBLE) {
                        final boolean newChecked = !checkmark.isSelected();
                        checkmark.setSelected(newChecked);
                        if (newChecked) {
                            sScheduleFilters.addCategoryFilter(serial);
                        } else {
                            sScheduleFilters.removeCategoryFilter(serial);
                        }
                        // After a single toggle, the All checkmark, the selected count and the
                        // clear button are brought in line with the new selection.
                        applyChanges();
                        initAllSelected(allCategoriesView, leavesCategories);
                        populateSelectedSubCategoriesCount(leavesCategories);
                        initClearButton();
                    } else {
                        // Opening a parent category sets the new level and rebuilds, which also
                        // shows the back button.
                        mCategorySerial = serial;
                        initDataset();
                    }

                }
            }
        }, sScheduleFilters.getCategoryFilters());

        mergeAdapter.addAdapter(mCategoryAdapter);

        // selected_categories_count
        final TextView selectedCategoriesCount = (TextView) getView().findViewById(R.id.selected_categories_count);
        // The count label color comes from the theme's filters selected categories count color.
        final int selectedCategoriesCountTextColor = Theme.GetColor.with(getApplicationContext()).res(R.color.filters_selected_categories_count_textColor).getColor();
        selectedCategoriesCount.setTextColor(selectedCategoriesCountTextColor);
        // Shows or hides the count label for the current level right away.
        populateSelectedSubCategoriesCount(leavesCategories);

        // Starts the category query; rows fill in when onLoadFinished swaps the cursor.
        loadCategories();
    }



    /**
     * Counts how many leaves under the current category are selected. Example: leaves {5,6,7} and
     * selected {6,7,9} give 2, shown with the x-selected string; 0, or being at the root level,
     * hides the label.
     */
    private void populateSelectedSubCategoriesCount(Set<Long> leavesCategories) {
        // selected_categories_count
        final TextView selectedCategoriesCount = (TextView) getView().findViewById(R.id.selected_categories_count);
        if (isInsideCategory()) {
            int allSelectedSubCategories = Util.intersection(sScheduleFilters.getCategoryFilters(), leavesCategories).size();
            if (allSelectedSubCategories > 0){
                selectedCategoriesCount.setVisibility(View.VISIBLE);
                selectedCategoriesCount.setText(getString(R.string.filters_category_x_selected, allSelectedSubCategories));
            } else {
                selectedCategoriesCount.setVisibility(View.GONE);
            }
        } else{
            selectedCategoriesCount.setVisibility(View.GONE);
        }
    }

    /**
     * init The All view checkbox
     *
     * @param allCategoriesView
     * @param leavesCategories
     */
    private void initAllSelected(final View allCategoriesView, final Set<Long> leavesCategories) {
        // With no All row, at the root level, there is nothing to update. Otherwise the checkmark
        // follows hasCategoryFilters for the leaves of this level.
        if (allCategoriesView != null) {
            allCategoriesView.findViewById(R.id.checkmark).setSelected(sScheduleFilters.hasCategoryFilters(leavesCategories));
        }
    }

    /**
     * Display the time slider
     *
     * @param mergeAdapter
     */
    private void initTimeSlider(final MergeAdapter mergeAdapter) {
        // Builds the hour range slider, or resets the time filter and adds nothing when touch
        // exploration is active.
        final Context c = Controller.getContext();

        AccessibilityManager am = (AccessibilityManager) getActivity()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();

        // With accessibility and explore-by-touch both enabled, the start and end times go back to
        // their defaults and no slider section is added.
        if (isAccessibilityEnabled && isExploreByTouchEnabled) {
            TimeFilter.setStartTime(c, TimeFilter.getDefaultStartTime(c));
            TimeFilter.setEndTime(c, TimeFilter.getDefaultEndTime(c));
            return;
        }

        final View iv = ViewUtil.MakeSectionHeaderItem.with(getActivity(),R.string.eventsfilters_time).getView();
        mergeAdapter.addView(iv);


        final View v = getActivity().getLayoutInflater().inflate(R.layout.time_slider_layout, null, false);

        final LinearLayout sliderContainer = (LinearLayout) v.findViewById(R.id.sliderContainer);
        final TextView startTimeTV = (TextView) v.findViewById(R.id.timeStart);
        final TextView endTimeTV = (TextView) v.findViewById(R.id.timeEnd);
        // The slider covers 24 hourly positions starting at the offset. Example: offset 4 gives
        // values 4 to 27, where 24 to 27 stand for hours 0 to 3 of the next day.
        int mTimesliderHourOffset = TimeFilter.offset(getActivity());

        Integer sliderMinRange = mTimesliderHourOffset;
        Integer sliderMaxRange = mTimesliderHourOffset + 23;

        final RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(sliderMinRange, sliderMaxRange, getActivity());
        rangeSeekBar.setContentDescription(c.getString(R.string.eventsfilters_time_description));
        // Values are reported during the drag, so the labels update live.
        rangeSeekBar.setNotifyWhileDragging(true);
        // ACTION_DOWN clears mRangeChanged and stops the parent list from taking the gesture.
        // Every event goes to the seek bar, and ACTION_UP broadcasts only if the range moved;
        // returning true consumes all events.
        rangeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mRangeChanged = false;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                rangeSeekBar.onTouchEvent(event);
                if (action == MotionEvent.ACTION_UP) {
                    if (mRangeChanged)
                        applyChanges();
                }
                return true;
            }
        });
        final boolean is24Hour = DateUtil.is24HourDevice(getActivity());
        int startHour24 = sScheduleFilters.getStartHour24();

        // Stored hours below the offset are shifted past 24 to fit the slider range. Example with
        // offset 4: an end hour of 3 becomes 27, and a start hour of 4 stays 4.
        rangeSeekBar.setSelectedMinValue(startHour24 < mTimesliderHourOffset ? startHour24 + 24 : startHour24);
        int endHour24 = sScheduleFilters.getEndHour24();
        rangeSeekBar.setSelectedMaxValue(endHour24 < mTimesliderHourOffset ? endHour24 + 24 : endHour24);

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void rangeSeekBarValuesChanged(Integer minValue, Integer maxValue, boolean stillMoving) {



                // Disable list scrolling while dragging
                final ListView listView = getListView();
                // List scrolling is off while a thumb is being dragged and back on when it stops.
                if (listView instanceof AzimovListView) {
                    if (stillMoving)
                        ((AzimovListView) listView).setScrollEnabled(false);
                    else
                        ((AzimovListView) listView).setScrollEnabled(true);
                }

                // The filters store the raw slider values, which can be 24 or more (for example
                // 27).
                sScheduleFilters.setEndHour24(maxValue);
                sScheduleFilters.setStartHour24(minValue);

                // Wrapping is for the labels only. Example: 27 % 24 gives 3, and 4 stays 4.
                minValue = minValue >= 24 ? minValue % 24 : minValue;
                maxValue = maxValue >= 24 ? maxValue % 24 : maxValue;

                displayTimeRange(minValue, maxValue, is24Hour, startTimeTV, endTimeTV);

                // Marks the range as changed so the ACTION_UP in the touch listener broadcasts it.
                mRangeChanged = true;
            }
        });

        // First draw of the labels, using the stored hours.
        displayTimeRange(startHour24, endHour24, is24Hour, startTimeTV, endTimeTV);

        sliderContainer.addView(rangeSeekBar);

        mergeAdapter.addView(v);

        // Adds a spacer item below the slider.
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 5));
    }


    /**
     * Displays the time time range (24-hr device or not) and also triggers device vibration when
     * start or end time changes and the preference to do so is enabled.
     */
    private void displayTimeRange(int mStartHour, int mEndHour, boolean is24Hour,
                                  TextView mStartTimeTV, TextView mEndTimeTV) {
        // Turns the hour pair into label text. Start 4 with end 3 is read as the whole day, hour 4
        // as early morning, and hour 3 as end of day.
        final String startTime;
        final String endTime;

        // first check for ALL day time range selected
        // NOTE: end time is 1 hour before the start time
        //
        if ((mStartHour == 4) && (mEndHour == 3)) {
            // Whole day shows one label in the end view and leaves the start view blank.
            startTime = "";
            // If the fragment has no activity, built-in English text stands in for the string
            // resources.
            if (getActivity() != null) {
                endTime = getActivity().getString(R.string.all_day);
            } else {
                //default in english if activity is null
                //
                endTime = "All Day";
            }
        } else {

            // check for early morning selected
            //
            if (mStartHour == 4) {
                if (getActivity() != null) {
                    startTime = getActivity().getString(R.string.early_morning);
                } else {
                    //default in english if activity is null
                    //
                    startTime = "Early morning";
                }
            } else {
                // Start labels use the top of the hour. Example: 9 gives 09:00 on a 24-hour
                // device.
                startTime = formatHour(mStartHour, ":00", is24Hour);
            }

            // check for end of day selected
            //
            if (mEndHour == 3) {
                if (getActivity() != null) {
                    endTime = getActivity().getString(R.string.end_of_day);
                } else {
                    //default in english if activity is null
                    //
                    endTime = "End of Day";
                }
            } else {
                // End labels use :59 so the end hour is included in full. Example: 15 gives 15:59,
                // or 03:59 PM in 12-hour form.
                endTime = formatHour(mEndHour, ":59", is24Hour);
            }

        }
        // The old texts are read before overwriting so a change can be detected.
        final String startTimeBefore = mStartTimeTV.getText().toString();
        final String endTimeBefore = mEndTimeTV.getText().toString();
        mStartTimeTV.setText(startTime);
        mEndTimeTV.setText(endTime);

        // vibrate the device
        if (Settings.getBoolean("CONFIG_schedule_filter_time_enable_vibration", false) &&
                (!TextUtils.equals(startTimeBefore, startTime) || !TextUtils.equals(endTimeBefore, endTime))) {
            // A 40 ms vibration fires only when the config flag is on and a label changed; each
            // hour step during a drag changes a label.
            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(40);
        }
    }

    /**
     * Format the hours
     *
     * @param hour      the hour in 24hr format
     * @param minutes   minutes string
     * @param is24Hours force the 24 hr format
     * @return the final hour string
     */
    private static String formatHour(final int hour, String minutes, final boolean is24Hours) {
        // Parses the hour with pattern H in the US locale, then formats it with HH, or hh plus an
        // AM/PM marker, in the default locale. The minutes string is inserted into the pattern as
        // literal text. If parsing fails, the finally block falls back to plain concatenation, for
        // example 15 and :59 give 15:59, so the result is never null.
        String ret = null;
        try {
            SimpleDateFormat input = new SimpleDateFormat("H", Locale.US);
            Date hour24 = input.parse(Integer.toString(hour));
            SimpleDateFormat out;
            if (is24Hours) {
                out = new SimpleDateFormat("HH" + minutes);
            } else {
                out = new SimpleDateFormat("hh" + minutes + " a");
            }
            ret = out.format(hour24);
        } catch (ParseException e) {
            Log.e(TAG, "formatHour", e);
        } finally {
            if (ret == null) {
                ret = hour + minutes;
            }
        }
        return ret;
    }

    /**
     * Init the proximity tabs
     *
     * @param mergeAdapter
     */
    protected void initProximityTabs(final MergeAdapter mergeAdapter) {
        // Builds a row of distance tabs, each tab id being the distance value.
        final View iv = ViewUtil.makeSectionHeaderItem(getActivity(), R.string.eventsfilters_proximity);
        mergeAdapter.addView(iv);

        final HorizontalTabsView htv = new HorizontalTabsView(getActivity());
        htv.setOnTabSelectedListener(new HorizontalTabsView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(View view, int id) {
                // The tapped tab id is stored as the distance in km, then broadcast.
                sScheduleFilters.setDistanceFilterKm(id);
                applyChanges();
            }
        });

        // km or miles
        final ArrayList<Integer> distances = Proximity.distances();
        String text;
        for (final Integer distance : distances) {
            // Proximity.ALL gets the generic all label; other values use the same number labelled
            // in miles or km, depending on LocationUtil.useMiles.
            if (distance == Proximity.ALL) {
                text = getActivity().getString(R.string.all);
            } else {
                if (LocationUtil.useMiles()) {
                    text = getActivity().getResources().getQuantityString(R.plurals.x_mi, distance, distance);
                } else {
                    text = getActivity().getString(R.string.x_km, distance);
                }
            }
            // The tab matching the stored distance starts selected.
            htv.addTextTab(distance, text, distance == sScheduleFilters.getDistanceFilterKm());
        }

        mergeAdapter.addView(htv);
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 5));
    }

    /**
     * Init price tabs
     *
     * @param mergeAdapter
     */
    protected void initPrice(final MergeAdapter mergeAdapter) {
        // Builds a row of price tabs, each tab id being a price id from Price.prices.
        final View iv = ViewUtil.MakeSectionHeaderItem.with(getApplicationContext(),R.string.eventsfilters_price).getView();
        mergeAdapter.addView(iv);

        final HorizontalTabsView htv = new HorizontalTabsView(getActivity());
        htv.setOnTabSelectedListener(new HorizontalTabsView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(View view, int id) {
                // The tapped price id goes into the filters, then the change is broadcast.
                sScheduleFilters.setPriceSwitch(id);
                applyChanges();
            }
        });

        final ArrayList<Integer> pricesId = Price.prices();
        String text;
        for (final Integer priceId : pricesId) {
            text = Price.getNameForId(getApplicationContext(), priceId);
            // The preselected tab comes from Price.getSelected, compared by int value.
            htv.addTextTab(priceId, text, priceId.intValue() == Price.getSelected(getApplicationContext()));
        }
        mergeAdapter.addView(htv);
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 5));
    }

    /**
     * Init the friends toggle
     *
     * @param mergeAdapter
     */
    protected void initFriends(final MergeAdapter mergeAdapter) {
        // The header and switch texts are resource ids chosen for the configured social network by
        // ShareMySchedule.
        final View iv = ViewUtil.makeSectionHeaderItem(
                getActivity(),
                ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "eventsfilters_friends"));
        mergeAdapter.addView(iv);

        final AzimovSwitch azimovSwitch = new AzimovSwitch(getActivity());
        azimovSwitch.setText(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "eventsfilters_friends_descr"));
        azimovSwitch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        int padding = Util.dpToPixel(10);
        azimovSwitch.setPadding(padding, padding, padding, padding);
        // The switch starts from the stored friends flag.
        azimovSwitch.setChecked(sScheduleFilters.isFilterByFriends());

        azimovSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            /**
             * Toggles the pref
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener toggles the stored flag rather than copying isChecked, so switch
                // and filter stay matched only because both start equal above.
                sScheduleFilters.toggleFilterByFriends();
                applyChanges();
            }
        });

        mergeAdapter.addView(azimovSwitch);

        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 5));
    }

    /**
     * Launch a specific loader
     *
     * @param loaderId
     */
    private void launchLoader(final int loaderId) {
        // The list is hidden first. restartLoader then discards any loader with this id and
        // creates a new one via onCreateLoader, so the query reads the current filters.
        setListShown(false);
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds a cursor loader for the requested id.
        final Context c = getApplicationContext();
        final SqlCursorLoader ret;
        switch (id) {
            case LOADER_TOP_FILTERS:
                ret = TopFilter.allCursorLoader(c, true);
                break;
            case LOADER_CATEGORIES:
                // Selected category serials are joined with commas. Example: {3, 8} gives "3,8".
                final String categoriesSaved = TextUtils.join(",", sScheduleFilters.getCategoryFilters());
                // The category query uses the top filter serial, the current level (-1 at the
                // root) and the saved selection.
                ret = EventCategory.getEventCategoriesCursorLoaderForFilter(getApplicationContext(), sScheduleFilters.getTopFilterSerial(), mCategorySerial, categoriesSaved, false);
                break;
            default:
                // Unknown ids get no loader.
                ret = null;
                break;
        }

        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The loader id picks which adapter receives the cursor.
        final int id = loader.getId();

        switch (id) {
            case LOADER_TOP_FILTERS:
                mTopFilterAdapter.swapCursor(cursor);
                break;
            case LOADER_CATEGORIES:
                mCategoryAdapter.swapCursor(cursor);
                break;
            default:
                break;
        }
        // Shows the list again once a cursor has been swapped in, before passing the result to the
        // base class.
        setListShown(true);
        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Check if we have a top filter
     *
     * @return the visibility value
     */
    private static Boolean isTopFilterEnabled() {
        // True only when the config flag is on and at least one top filter exists.
        return Settings.getBoolean("CONFIG_filter_screen_filter_top_filter", false) && !TopFilter.isEmpty();
    }

    /**
     * Check if categories are enabled
     *
     * @return the visiblity value
     */
    private static Boolean isCategoriesEnabled(final Context context) {
        // True only when the config flag is on and there are event categories.
        return Settings.getBoolean("CONFIG_filter_screen_filter_categories", false) && !EventCategory.isEmpty(context);
    }


    /**
     * Check if time slider is enabled
     *
     * @return
     */
    private static Boolean isTimeEnabled() {
        // Controlled only by its config flag.
        return Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false);
    }

    /**
     * Public check for whether the screen has any section to offer: top filters or any advanced
     * filter.
     */
    public static boolean hasEventFilter(final Context context) {
        return isTopFilterEnabled() || hasAdvancedFilter(context);
    }

    private static boolean hasAdvancedFilter(final Context context) {
        // True if any advanced section is enabled; this decides whether initDataset adds the
        // show-more toggle.
        return isPriceEnabled()
                || isDistanceEnabled()
                || isTimeEnabled()
                || isCategoriesEnabled(context)
                || isFriendsEnabled(context);
    }

    private static Boolean isFriendsEnabled(final Context context) {
        // Requires both the config flag and ShareMySchedule being enabled.
        return Settings.getBoolean("CONFIG_filter_screen_friends", false) && ShareMySchedule.isEnabled(context);
    }

    private static Boolean isDistanceEnabled() {
        // Always false, so initDataset never adds the proximity tabs and the distance setting does
        // not count toward hasAdvancedFilter.
        return false;
    }

    private static Boolean isPriceEnabled() {
        // Controlled only by its config flag.
        return Settings.getBoolean("CONFIG_filter_screen_filter_price", false);
    }

    /**
     * Apply all changes
     */
    private void applyChanges() {
        // Refreshes the clear button for the new state, then posts the shared filters object to
        // subscribers.
        initClearButton();
        // Broadcast the filters
        //
        BusProvider.post(sScheduleFilters);
    }


    public static ScheduleFilters getScheduleFilters() {
        // Returns the shared static instance itself, so callers see later changes made by this
        // screen.
        return sScheduleFilters;
    }

}
