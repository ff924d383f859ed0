package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.CalendarFromTo;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.util.Calendar;
import java.util.Set;

/**
 * Working with the grid calendar of an event
 */
public class GridViewCalendar {
    /**
     * Preference key holding the user's choice to show the schedule as a grid;
     * isGridViewCalendarEnabled requires it to be true.
     */
    public static final String PREF_GRIDVIEW_SCHEDULE_DISPLAYED = "gridView_schedule_displayed";

    /**
     * Return the height of a whole hour
     *
     * @param context the context
     * @return the height in pixels
     */
    public static int getOneHourHeight(Context context) {
        // The first call computes the height and caches it for the process, so a later
        // tablet/phone or theme change is not picked up.
        if (sOneHourHeight == null) {
            if (Util.isTablet(context)) {
                sOneHourHeight = Util.dpToPixel(Theme.getDimensionInt("gridView_oneHourHeight_tablet", 100));
            } else {
                sOneHourHeight = Util.dpToPixel(Theme.getDimensionInt("gridView_oneHourHeight_phone", 60));
            }
        }
        return sOneHourHeight;
    }

    /**
     * @param context the caller context
     * @return the number of columns viewable on a device.
     */
    public static float getNbPages(Context context) {
        // The fractional counts make the last visible column show partly, e.g. 4.75 shows four
        // whole venue columns and three quarters of a fifth.
        if (Util.isTablet(context)) {
            return Theme.getDimensionFloat("gridView_nbVenueColumns_tablet", 6.5f);
        } else {
            return Theme.getDimensionFloat("gridView_nbVenueColumns_phone", 4.75f);
        }
    }

    private static Integer sOneHourHeight;

    /**
     * Check if the gridview calendar is possible, not taking the user's display preference
     * into account
     *
     * @param context the calling context
     * @return availability
     */
    public static boolean isGridViewCalendarAvailable(Context context) {
        boolean isAllowed = Settings.getBoolean("CONFIG_enable_gridview", false);
        // On phones the grid is offered only in landscape; tablets allow it in both orientations.
        if (!Util.isTablet(context)) {
            isAllowed &= (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        return isAllowed;
    }

    /**
     * Check whether to use the 'grid' view
     *
     * @param context the caller context
     * @return true if the calendar should use the grid
     */
    public static boolean isGridViewCalendarEnabled(Context context) {
        // Same checks as isGridViewCalendarAvailable, plus the user's display preference, which
        // defaults to off.
        boolean isAllowed = PrefsCache.getInstance(context).get(PREF_GRIDVIEW_SCHEDULE_DISPLAYED, false)
                && Settings.getBoolean("CONFIG_enable_gridview", false);

        if (!Util.isTablet(context)) {
            isAllowed &= (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

        return isAllowed;
    }

    /**
     * Return the base cursor for grid calendar data
     *
     * @param context     the caller context
     * @param fromTo      the time reference for the query
     * @param venueSerial the venue serial or null for all venues
     * @param orderBy     return ordering
     * @param groupBy     return grouping
     * @param inSerials   which events to include. May be null
     * @return the cursor fetching data from the "event" table
     */
    public static Cursor getDayVenueEventsCursor(Context context, CalendarFromTo fromTo,
                                                 Integer venueSerial, String orderBy, @Nullable String groupBy, @Nullable String inSerials) {

        Calendar fromCal = fromTo.getFromCal();
        Calendar toCal = fromTo.getToCal();

        SqlQuery sqlQuery = new SqlQuery();

        // DISTINCT is needed because the category joins below can return an event once per
        // matching category link.
        sqlQuery.sqlAppend("SELECT DISTINCT "
                + "e.serial, e.name, e.time_start, e.time_stop, e.picture_url, e.tbl_header_type, e.picture_big_url, " // event
                + "v.serial AS venue_serial, v.name AS venue_name" // venue
                + " FROM event AS e");
        sqlQuery.sqlAppend(" JOIN venue AS v ON e.venue=v.serial");

        /** CATEGORY **/
        String selectedCategoryIds = null;
        // With filters disabled, or no category selected, the joined id list stays null or empty
        // and no category join or condition is added.
        if (Settings.getBoolean("CONFIG_enable_gridview_filters", false)) {
            Set<Long> selectedCategories = EventCategory.getSelected(context);
            selectedCategoryIds = TextUtils.join(",", selectedCategories);
        }
        // The join must be added before WHERE, and its condition comes after the time clauses, so
        // both use the same check.
        if (!TextUtils.isEmpty(selectedCategoryIds)) {
            sqlQuery.sqlAppend(" JOIN event_event_category_links ON e.serial = event_event_category_links.event " +
                    "JOIN event_category ON event_category.serial = event_event_category_links.event_category");
        }

        if (venueSerial != null) {
            // The trailing AND lets the time condition follow in either branch.
            sqlQuery.sqlAppend(" WHERE venue=" + venueSerial + " AND");
        } else {
            sqlQuery.sqlAppend(" WHERE");
        }
        // The window is half-open, so an event starting exactly at the "to" time belongs to the
        // next window; ?1 and ?2 match the order of the two sqlArgsAppend calls below.
        sqlQuery.sqlAppend(" e.time_start >= ?1 AND e.time_start < ?2");
        sqlQuery.sqlAppend(" AND e.show_whatson=1");
        sqlQuery.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(fromCal.getTime())); // 1
        sqlQuery.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(toCal.getTime())); // 2


        /** CATEGORY **/
        if (!TextUtils.isEmpty(selectedCategoryIds)) {  // Include only the events of those categories.
            // An event matches if it is linked to a selected category or to a child of one; the
            // parentheses keep the OR inside the AND chain.
            sqlQuery.sqlAppend(" AND (event_event_category_links.event_category IN" +
                    " (" + selectedCategoryIds + ")");
            sqlQuery.sqlAppend(" OR event_category.parent_ref IN" +
                    " (" + selectedCategoryIds + "))");
        }

        if (inSerials != null) {
            // inSerials is pasted in as a comma-separated list, e.g. "3,7,12", so it must not be
            // empty.
            sqlQuery.sqlAppend(" AND e.serial IN (" + inSerials + ")");
        }

        if (groupBy != null) {
            sqlQuery.sqlAppend(" GROUP BY " + groupBy);
        }

        sqlQuery.sqlAppend(" ORDER BY " + orderBy);

        return Database.getDB(context).query(sqlQuery);
    }

    /**
     * Return the base cursor for grid calendar data
     *
     * @param context     the caller context
     * @param fromTo      the time reference for the query
     * @param venueSerial the venue serial
     * @param inSerials   which events to include. May be null
     * @return the cursor fetching data from the "event" table
     */
    public static Cursor getDayVenueEventsCursor(Context context, CalendarFromTo fromTo,
                                                 int venueSerial, @Nullable String inSerials) {

        // The int is boxed, so this overload always filters by venue, orders by start time and
        // never groups.
        return getDayVenueEventsCursor(context, fromTo, venueSerial, "e.time_start", null, inSerials);

    }

    /**
     * Data structure representing a scroll event
     */
    public static class ScrolledEvent {
        public int sendingFragmentId;
        public int y;
        /**
         * Starts false for every new scroll event.
         */
        public boolean produced = false;

        public ScrolledEvent(int sendingFragmentId, int y) {
            this.sendingFragmentId = sendingFragmentId;
            this.y = y;
        }
    }


}
