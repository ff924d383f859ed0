package com.selbero.azimov.otto;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventsQueryBuilder;
import com.selbero.azimov.model.Price;
import com.selbero.azimov.model.TimeFilter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.CalendarFromTo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The filters of the schedule (top filter, categories, time range, distance, price,
 * friends' schedule). A new instance starts from the selection the user saved (the
 * distance is not saved: Proximity reads it from the filter screen's instance); changes
 * made from the filter screen are saved too. Posted on the bus when the filters change.
 */
public class ScheduleFilters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Distance and price value meaning "no filter"
     */
    public static final int ALL = -1;

    private static final String DEFAULT_SORT_ORDER = "event.time_start, event.name";

    private int mTopFilterSerial;

    private final HashSet<Long> mCategoryFilters = new HashSet<Long>();

    private int mStartHour24;

    private int mEndHour24;

    private int mDistanceFilterKm;

    private int mPriceSwitch;

    private boolean mFilterByFriends;

    public ScheduleFilters() {
        Context context = getContext();
        mTopFilterSerial = TopFilter.getSelected(context);
        mCategoryFilters.addAll(EventCategory.getSelected(context));
        mStartHour24 = TimeFilter.getStartTime(context);
        mEndHour24 = TimeFilter.getEndTime(context);
        mDistanceFilterKm = ALL;
        mPriceSwitch = Price.getSelected(context);
        mFilterByFriends = ShareMySchedule.isFilterOn(context);
    }

    private static Context getContext() {
        return Controller.getContext();
    }

    /**
     * @return true when no filter restricts the schedule
     */
    public boolean isDefaultFilter() {
        Context context = getContext();
        return mTopFilterSerial == TopFilter.ALL_SERIAL
                && mCategoryFilters.isEmpty()
                && mStartHour24 == TimeFilter.getDefaultStartTime(context)
                && mEndHour24 == TimeFilter.getDefaultEndTime(context)
                && mDistanceFilterKm == ALL
                && mPriceSwitch == ALL
                && !mFilterByFriends;
    }

    /**
     * Remove all the filters, and save that
     */
    public void clear() {
        Context context = getContext();
        setTopFilterSerial(TopFilter.ALL_SERIAL, true);
        mCategoryFilters.clear();
        EventCategory.clearSelection(context);
        setStartHour24(TimeFilter.getDefaultStartTime(context));
        setEndHour24(TimeFilter.getDefaultEndTime(context));
        setDistanceFilterKm(ALL);
        setPriceSwitch(ALL);
        if (mFilterByFriends) {
            toggleFilterByFriends();
        }
    }

    public int getTopFilterSerial() {
        return mTopFilterSerial;
    }

    /**
     * @param save true to keep the top filter as the user's choice; its saved categories
     *             then become the category filters
     */
    public void setTopFilterSerial(int topFilterSerial, boolean save) {
        mTopFilterSerial = topFilterSerial;
        if (save) {
            Context context = getContext();
            TopFilter.select(context, topFilterSerial);
            mCategoryFilters.clear();
            mCategoryFilters.addAll(EventCategory.getSelected(context));
        }
    }

    public Set<Long> getCategoryFilters() {
        return mCategoryFilters;
    }

    /**
     * @return true when all these categories are filtered on
     */
    public boolean hasCategoryFilters(Set<Long> categories) {
        return mCategoryFilters.containsAll(categories);
    }

    public void addCategoryFilter(long categorySerial) {
        mCategoryFilters.add(categorySerial);
        saveCategories();
    }

    public void removeCategoryFilter(long categorySerial) {
        mCategoryFilters.remove(categorySerial);
        saveCategories();
    }

    public void addCategoryFilters(Set<Long> categories) {
        mCategoryFilters.addAll(categories);
        saveCategories();
    }

    public void removeCategoryFilters(Set<Long> categories) {
        mCategoryFilters.removeAll(categories);
        saveCategories();
    }

    private void saveCategories() {
        EventCategory.setSelected(getContext(), mCategoryFilters);
    }

    public int getStartHour24() {
        return mStartHour24;
    }

    /**
     * @param hour the start hour; values of 24 and more are hours after midnight
     */
    public void setStartHour24(int hour) {
        mStartHour24 = hour % 24;
        TimeFilter.setStartTime(getContext(), mStartHour24);
    }

    public int getEndHour24() {
        return mEndHour24;
    }

    /**
     * @param hour the end hour; values of 24 and more are hours after midnight
     */
    public void setEndHour24(int hour) {
        mEndHour24 = hour % 24;
        TimeFilter.setEndTime(getContext(), mEndHour24);
    }

    public int getDistanceFilterKm() {
        return mDistanceFilterKm;
    }

    public void setDistanceFilterKm(int distanceKm) {
        mDistanceFilterKm = distanceKm;
    }

    public void setPriceSwitch(int priceId) {
        mPriceSwitch = priceId;
        Price.setSelected(getContext(), priceId);
    }

    public boolean isFilterByFriends() {
        return mFilterByFriends;
    }

    public void toggleFilterByFriends() {
        mFilterByFriends = !mFilterByFriends;
        ShareMySchedule.setFilter(getContext(), mFilterByFriends);
    }

    /**
     * @param day the start of the day, in milliseconds
     * @return the query of the events of that day that pass the filters
     */
    public EventsQueryBuilder getQuery(long day) {
        Context context = getContext();

        String sortOrder = Settings.getString("CONFIG_schedule_sort_order", DEFAULT_SORT_ORDER);
        if (sortOrder == null || sortOrder.equals("0")) {
            sortOrder = DEFAULT_SORT_ORDER;
        }

        Location location = null;
        if (mDistanceFilterKm != ALL) {
            location = AzimovLocationManager.getInstance(context).getLastLocation();
        }

        Long[] eventSerialsIn = null;
        if (mFilterByFriends) {
            eventSerialsIn = ShareMySchedule.getInstance(context).getAllEventSerials();
        }

        EventsQueryBuilder builder = EventsQueryBuilder.with(context)
                .withLocation(location)
                .withRadiusKm(mDistanceFilterKm)
                .withEventSerialsIn(eventSerialsIn)
                .withOrderBy(sortOrder)
                .withIsWhatson(true)
                .withPrice(mPriceSwitch)
                .withTopFilter(mTopFilterSerial)
                .withCategories(TextUtils.join(",", mCategoryFilters));

        CalendarFromTo calendars = new CalendarFromTo(context, false).setDay(day).invoke();
        if (calendars.isValid()) {
            builder.withFrom(calendars.getFromCal().getTime());
            Calendar to = calendars.getToCal();
            if (to != null) {
                builder.withTo(to.getTime());
            }
        }
        return builder;
    }
}
