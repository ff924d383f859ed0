/*
 * Maps one row of the event table to an object whose core columns (name, start and stop times,
 * type, venue, picture, top filter, what's-on flag) are filled by HYDRATE_QUERY when hydrate()
 * runs, while less-used columns are read by separate queries on each call. Most instance getters
 * call hydrate() before reading a field, so the package-private fields hold real values only after
 * that call. Static helpers build the SQL for schedule lists from a projection plus joins and
 * filters chosen by settings and by which tables and columns exist, format start and stop times in
 * the festival and device time zones, and work out the festival's first and last day, caching them
 * in PrefsCache. Favorites, reminders and calendar state are handed to EventFavorites, and URL
 * placeholders for venue columns and a relative start date are filled by overriding the parent's
 * match parsing.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import net.sqlcipher.SQLException;

/**
 * Event model.
 */
public class Event extends EventObj implements Serializable {

    /**
     * Bundle key under which getEventDetailBundle stores an event serial.
     */
    public static final String KEY_SERIAL = "com.selbero.azimov.model.Event.KEY_SERIAL";
    public static final String TYPE = "event";
    /**
     * First character of TYPE, used as the short type code returned by getTypeShort.
     */
    public static final String TYPE_SHORT = TYPE.substring(0, 1);                               // 'e'
    public static final String TABLE_NAME = TYPE;
    private static final String TAG = "Event";

    /**
     * Reads the hydrated columns for the serial bound to ?1. The CASE turns an empty picture_url
     * into NULL so COALESCE can fall back to the event type's picture, and the LEFT JOIN keeps
     * events that have no matching type row. The column order here must match the indexes read in
     * onRow.
     */
    private static RowQuery HYDRATE_QUERY = new RowQuery(
            "SELECT "
            + "e.name, e.time_start, e.time_stop, e.event_type, "
            + "e.venue, COALESCE( CASE e.picture_url WHEN '' THEN null ELSE e.picture_url END, et.picture_url ), "
            + "e.top_filter_ref, e.show_whatson "
            + "FROM event AS e "
            + "LEFT JOIN event_type AS et ON e.event_type = et.serial "
            + "WHERE e.serial = ?1") {

        @Override
        protected String signature(DataObject obj) {
            // Label for this run of the query, built from the serial of the object being hydrated.
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject _row, Cursor c) throws SQLException {
            // The query is run only by do_hydrate on an Event, so the cast holds.
            final Event row = (Event) _row;
            row.mName = SqliteDB.string(c, 0, null);
            // Converts the stored start text at column 1 into a Date, which timeStart() and the
            // formatting methods read later.
            row.timeStart = SqliteDB.datetime(c, 1);
            row.timeStop = SqliteDB.datetime(c, 2);
            // A NULL column reads as 0 here; event_type_serial() treats 0 as unset and then looks
            // the type up in event_event_type_links.
            row.event_type_serial_ = c.getInt(3);
            row.mVenueSerial = c.getInt(4);
            row.mPicture_url = SqliteDB.string(c, 5, null);
            row.top_filter_ref = c.getInt(6);
            // True only when the stored value is exactly 1; NULL or any other number gives false.
            row.show_whatson = (c.getInt(7) == 1);
            reset();
        }
    };

    /**
     * Time filters for eventsQuery: NOW keeps events running at the moment of the query, FUTURE
     * keeps events not yet started, and PAST adds no time condition because it falls to the
     * default case.
     */
    public enum TimeFrame {

        PAST, NOW, FUTURE
    }
    /**
     * Package-private fields written by HYDRATE_QUERY.onRow; the getters call hydrate() before
     * reading them.
     */
    Date timeStart;
    Date timeStop;
    /**
     * Stays 0 when the event row has no type; event_type_serial() then fills it from the links
     * table.
     */
    int event_type_serial_;
    int mVenueSerial;
    private boolean show_whatson;
    int top_filter_ref;

    /**
     * Passes the serial and table name to EventObj; columns are read from the database only when
     * hydrate() or a getter runs.
     */
    public Event(long serial) {
        super(serial, TABLE_NAME);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCategoryTableName() {
        return "event_category";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeShort() {
        return TYPE_SHORT;
    }

    @Override
    public boolean hasDetailDisplayTypeCol() {
        return true;
    }

    /**
     * launch DetailsDialogFragment
     *
     * @param event event serial
     */
    public static void launchDetailsDialogFragment(long event) {
        // Builds an Event for the serial and posts it to ReplaceInfoUtil; nothing is read from the
        // database at this point.
        Event obj = new Event(event);
        ReplaceInfoUtil.post(obj);
    }

    /**
     * The bundle carries only the serial, under KEY_SERIAL.
     */
    public static Bundle getEventDetailBundle(long serial) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_SERIAL, serial);
        return bundle;
    }

    @Override
    public String getNavPath() {
        return "/event";
    }

    @Override
    protected void do_hydrate() {
        // Runs the hydrate query for this object; onRow copies the single result row into the
        // fields.
        HYDRATE_QUERY.run(this);
    }

    /**
     * True if and only if one or more specified events exist in the database.
     *
     * @param id event serial
     * @return true if and only if one or more specified events exit in the
     * database
     */
    public static boolean exists(final int id) {
        // Returns false when the cursor has no row, when the count is zero, or when any Throwable
        // is raised, which is logged. The id is written into the SQL as a number, not bound.
        boolean _result = false;
        try {
            Cursor _cur = Database.getDB().query(
                    "SELECT COUNT(serial) FROM event WHERE serial=" + id);
            // moveToFirst() returns false on an empty cursor, so getInt is never reached without a
            // row.
            _result = _cur.moveToFirst() && _cur.getInt(0) > 0;
            _cur.close();
        } catch (Throwable t) {
            Log.e("Event.exists(" + id + ")", t.toString());
        }
        return _result;
    }

    /**
     * Hydrates first so the value comes from the event row; a NULL column reads as 0.
     */
    public int top_filter_ref() {
        hydrate();
        return top_filter_ref;
    }

    /* get subevents cursor loader */
    public SqlCursorLoader subeventsCursorLoader(Context context) {
        // Builds a loader for the children of this event: rows of event_event_links whose
        // event_parent is this serial, joined to their event rows and sorted by start time.
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + getProjectionEvents().columnsSql());
        sqlQuery.sqlAppend(" FROM event");
        sqlQuery.sqlAppend(" JOIN event_event_links ON event_event_links.event_child = event.serial");
        // With the category-colour setting on, these inner joins keep only children linked to a
        // category whose background_color is not empty, and GROUP BY event.serial later folds the
        // several category rows of one event into one row for the GROUP_CONCAT column added by
        // getProjectionEvents.
        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        if (showCatColorInSchedule) {
            sqlQuery.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial " +
                    "JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''"
            );
        }
        // LEFT JOINs keep events with no venue; the main_parent alias supplies the
        // "main_parent.name" column of the projection.
        sqlQuery.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");

        sqlQuery.sqlAppend(" WHERE event_event_links.event_parent = ?");
        // The serial is bound as a string to the single ? in the WHERE clause.
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));

        sqlQuery.sqlAppend(" GROUP BY event.serial");

        sqlQuery.sqlAppend(" ORDER BY event.time_start");

        return new SqlCursorLoader(
                context,
                sqlQuery
        );
    }

    /**
     * Same query as sponsors() but wrapped in a loader, with ?1 bound to this event's serial.
     */
    public SqlCursorLoader sponsorsCursorLoader(Context context) {
        final String query = "SELECT DISTINCT link.sponsor as _id, sponsor.title, sponsor.logo_url, sponsor.visit_url  FROM sponsor_event_links as link JOIN sponsor ON link.sponsor = sponsor.serial  WHERE link.event = ?1";
        return new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), query, new String[]{String.valueOf(serial())});
    }

    /**
     * get sponsors cursor
     *
     * @return sponsors of this event
     * @deprecated use sponsorsCursorLoader instead
     */
    @Deprecated
    public Cursor sponsors() {
        // Returns null when the query throws, so callers must check for null and close a returned
        // cursor themselves.
        Cursor _c = null;
        try {
            final String query = "SELECT DISTINCT link.sponsor as _id, sponsor.title, sponsor.logo_url, sponsor.visit_url  FROM sponsor_event_links as link JOIN sponsor ON link.sponsor = sponsor.serial  WHERE link.event = ?1";
            _c = Database.getDB().query(query, new String[]{String.valueOf(serial())});
        } catch (Throwable t) {
            Log.e("Event.sponsors()", t.toString());
        }
        return _c;
    }

    /**
     * event name, falling back on the event type's index name
     */
    @Override
    public String name() {
        // Hydrates, then uses the event's own name; when the name column is NULL the name of the
        // event type's Index is returned instead.
        hydrate();
        String _str = null;
        if (mName == null) {
            /* if name is null then it will fall back on the Index name*/
            Index index = new Index(event_type_serial());
            if (index == null) {
                _str = Controller.getContext().getString(R.string.no_name);
            } else {
                _str = index.name();
            }
        } else {
            _str = mName;
        }
        return _str;
    }

    /**
     * Get the event's hashtag
     *
     * @return this event's hashtag
     */
    public String hashtag() {
        // Reads the hashtag column, giving an empty string when it has no value.
        return getString("hashtag", "");
    }


    /**
     * display label for event items
     *
     * @param context current activity context
     * @return the <em>time_display</em> text, or an empty string if the column doesn't exist
     */
    public String getTimeDisplay(Context context) {
        // Checks the schema first, so an empty string is returned when the event table has no
        // time_display column; otherwise the column value is returned, empty when unset.
        String value = "";
        SqliteDB db = Database.getDB(context);
        if (!SqliteDB.fieldExists(db, "event", "time_display")) {
            return value;
        }
        value = getString("time_display", "");
        return value;
    }

    /**
     * check event style
     *
     * @return true if display_style is 1 (styled)
     */
    public boolean isStyled() {
        // Styled only when display_style equals 1; an unset column defaults to 0 and so is not
        // styled.
        return (getInt("display_style", Integer.valueOf(0)).intValue() == 1);
    }

    /* event level restriction status */
    public Restrictions.EventRestrictionStatus getRestrictionStatus(Context context) {
        // Passes the raw access_restriction and access_effect column values to Restrictions, which
        // decides the status for this context.
        return Restrictions.getInstance().getEventRestrictionStatus(
                context,
                getString("event.access_restriction"),
                getString("event.access_effect")
        );
    }

    /* registration_requirement type */
    @Override
    public int getRegistrationRequirement() {
        // Registration requirement column, 0 when unset.
        return getInt("event.registration_requirement", 0);
    }

    @Nullable
    public Date timeStart() {
        // Null when the stored start time is NULL.
        hydrate();
        return timeStart;
    }

    public long getStartTimeMilliseconds() {
        hydrate();
        // Gives -1 when the event has no start time, so callers can tell a missing time from a
        // real one.
        return timeStart == null ? -1 : timeStart.getTime();
    }

    /**
     * display format
     *
     * @return formatted start and stop date and time
     */
    public String getDateTimeFormatted() {
        // The arguments are evaluated left to right, so timeStart() hydrates before the
        // show_whatson field is read.
        return getDateTimeFormatted(timeStart(), timeStop(), show_whatson, null);
    }

    /**
     * display format
     *
     * @return formatted start and stop time
     */
    public String getTimeFormatted(Context context) {
        return getTimeFormatted(context, timeStart(), timeStop(), show_whatson, null);
    }

    /**
     * Formats the start with the festival-zone date-time format and the stop with the
     * festival-zone time-only format.
     */
    public static String getDateTimeFormatted(final Date dateStart, final Date dateStop, final boolean showWhatson, final String dateText) {
        SimpleDateFormat dateFormat = DateUtil.getCustomDatetimeFormat(DateUtil.getFestivalTimeZone());
        SimpleDateFormat hourFormat = DateUtil.getCustomTimeFormat(DateUtil.getFestivalTimeZone());
        return formatDate(dateStart, dateStop, dateFormat, hourFormat, showWhatson, dateText);
    }

    public static String getDateTimeFormatted(Context context, final String dateStart, final String dateStop, final boolean showWhatson, final String dateText) {
        // Both strings are parsed as UTC; a null stays null, and a null start makes formatDate
        // return the no_time text.
        final Date dateStartDate = (dateStart == null ? null : DateUtil.datetime_from_utc(dateStart));
        final Date dateStopDate = (dateStop == null ? null : DateUtil.datetime_from_utc(dateStop));
        return getDateTimeFormatted(dateStartDate, dateStopDate, showWhatson, dateText);
    }

    /**
     * Shorthand that passes true for showWhatson.
     */
    public static String getDayTimeFormatted(Context context, final Date dateStart, final Date dateStop, final String dateText) {
        return getDayTimeFormatted(context, dateStart, dateStop, true, dateText);
    }

    public static String getDayTimeFormatted(Context context, final Date dateStart, final Date dateStop, final boolean showWhatson, final String dateText) {
        // Same as the date-time variant, but the start uses the day-and-time format, which needs a
        // Context.
        SimpleDateFormat dayFormat = DateUtil.getCustomDaytimeFormat(context, DateUtil.getFestivalTimeZone());
        SimpleDateFormat hourFormat = DateUtil.getCustomTimeFormat(DateUtil.getFestivalTimeZone());
        return formatDate(dateStart, dateStop, dayFormat, hourFormat, showWhatson, dateText);
    }

    /**
     * display format
     *
     * @return formatted start day and time, with stop time
     */
    public static String getDayTimeFormatted(Context context, final String dateStart, final String dateStop, final boolean showWhatson, final String dateText) {
        // Parses the UTC strings, keeping nulls, and hands them to the Date overload.
        final Date dateStartDate = (dateStart == null ? null : DateUtil.datetime_from_utc(dateStart));
        final Date dateStopDate = (dateStop == null ? null : DateUtil.datetime_from_utc(dateStop));
        return getDayTimeFormatted(context, dateStartDate, dateStopDate, showWhatson, dateText);
    }

    /**
     * Shorthand that passes true for showWhatson.
     */
    public static String getTimeFormatted(Context context, final Date dateStart, final Date dateStop, final String dateText) {
        return getTimeFormatted(context, dateStart, dateStop, true, dateText);
    }

    public static String getTimeFormatted(Context context, final Date dateStart, final Date dateStop, final boolean showWhatson, final String dateText) {
        // Start and stop both use the time-only format, so no day or date is shown.
        SimpleDateFormat hourFormat = DateUtil.getCustomTimeFormat(DateUtil.getFestivalTimeZone());
        return formatDate(dateStart, dateStop, hourFormat, hourFormat, showWhatson, dateText);
    }

    public static String getTimeFormatted(Context context, final String dateStart, final String dateStop, final boolean showWhatson, final String dateText) {
        final Date dateStartDate = (dateStart == null ? null : DateUtil.datetime_from_utc(dateStart));
        final Date dateStopDate = (dateStop == null ? null : DateUtil.datetime_from_utc(dateStop));
        return getTimeFormatted(context, dateStartDate, dateStopDate, showWhatson, dateText);
    }

    /**
     * Builds the display text: a non-empty dateText is returned as is; otherwise the start is
     * formatted with dateFormat, optionally followed by "-" and the stop in hourFormat, then a
     * device-time or time-zone suffix is added when the two zones differ. For example, if
     * dateFormat gives "Fri 19:00", hourFormat gives "21:30" and the start-stop setting is on, the
     * base text is "Fri 19:00-21:30".
     */
    public static String formatDate(final Date dateStart, final Date dateStop, SimpleDateFormat dateFormat, SimpleDateFormat hourFormat, final boolean showWhatson, final String dateText) {
        final String str;
        // no display text given, format the dates
        if (TextUtils.isEmpty(dateText)) {
            String toReturn = "";
            if (dateStart != null) {
                final Boolean showStartStop = Settings.getBoolean("CONFIG_start_stop_time_display", false);
                // The stop time is shown only when CONFIG_start_stop_time_display is on; otherwise
                // lastDate stays null and only the start is written.
                final Date lastDate = showStartStop ? dateStop : null;

                toReturn = dateFormat.format(dateStart);
                if (lastDate != null) {
                    toReturn += "-" + hourFormat.format(lastDate);
                }

                // Formats the same instant in the festival and device zones with the full
                // date-time format, so any offset between the zones at that moment makes the two
                // strings differ.
                TimeZone festivalTimeZone = DateUtil.getFestivalTimeZone();
                String festivalDateTime = DateUtil.getCustomDatetimeFormat(festivalTimeZone).format(dateStart);
                TimeZone deviceTimeZone = DateUtil.getDefaultTimeZone();
                String deviceDateTime = DateUtil.getCustomDatetimeFormat(deviceTimeZone).format(dateStart);
                if (!deviceDateTime.equals(festivalDateTime)) {
                    // Device time is shown when CONFIG_show_device_time is true, or when
                    // CONFIG_disable_local_time_display is set to false, since that setting
                    // defaults to true.
                    Boolean showDeviceTime = Settings.getBoolean("CONFIG_show_device_time", false) || !Settings.getBoolean("CONFIG_disable_local_time_display", true);

                    if (showDeviceTime) {
                        String timeText = DateUtil.getCustomTimeFormat(deviceTimeZone).format(dateStart);
                        // Opens a parenthesised device-time part, starting with a prefix DateUtil
                        // computes from both zones, then the device-zone start time, an optional
                        // device-zone stop time and the device zone's short name.
                        toReturn += " (" + DateUtil.getDay2IfDifferentBetweenTimezones(dateStart, festivalTimeZone, deviceTimeZone);
                        toReturn += timeText;
                        if (lastDate != null) {
                            toReturn += "-" + DateUtil.getCustomTimeFormat(deviceTimeZone).format(lastDate);
                        }
                        toReturn += " " + DateUtil.getDeviceTimeZoneShort() + ")";
                    } else if (!Settings.getBoolean("CONFIG_always_hide_timezone", false)) {
                        toReturn += " " + DateUtil.getFestivalTimeZoneShort();
                    }
                }

                final Boolean hideExtraZeros = Settings.getBoolean("CONFIG_hide_zero_minutes", false);
                if (hideExtraZeros) {
                    // Removes every ":00" in the text, including any inside the device-time part:
                    // "19:00-21:30" becomes "19-21:30", while "19:05" is left unchanged.
                    toReturn = toReturn.replaceAll(":00", "");
                }
            } else {
                // No start time: the no_time string is read through the application context from
                // Controller.
                final Context controller = Controller.getContext();
                toReturn = controller.getString(R.string.no_time);
            }
            str = toReturn;
        } else { // time is supposed to be displayed in text format - use the stored data
            str = dateText;
        }
        return str;
    }

    /**
     * get time start in festival time text
     *
     * @param context current activity context
     * @return formatted start day and time in festival time zone
     */
    public String timeStartFormattedDayTimeFestival(Context context) {
        // Uses the hydrated start time of this event.
        return timeStartFormattedDayTimeFestival(context, timeStart());
    }

    /**
     * @param context   current activity context
     * @param timeStart timestart
     * @return formatted start day and time in festival time zone, or the no time text
     */
    public static String timeStartFormattedDayTimeFestival(Context context, Date timeStart) {
        // Returns the no_time string when the start is null, otherwise the day-and-time text in
        // the festival zone.
        return timeStart != null ?
                DateUtil.getCustomDaytimeFormat(context, DateUtil.getFestivalTimeZone()).format(timeStart)
                : context.getString(R.string.no_time);
    }

    public Date timeStop() {
        // Hydrates so the stop time comes from the event row; may be null.
        hydrate();
        return timeStop;
    }

    /**
     * Duration in milliseconds, stop minus start; both times must be present for this call.
     */
    public long timeDurationMs() {
        return timeStop().getTime() - timeStart().getTime();
    }

    /**
     * @return the event_type
     */
    public int event_type_serial() {
        // Uses the hydrated type; when it is 0 the first link in event_event_type_links is used,
        // defaulting to 0, and stored in the field so a later call skips the query unless that
        // lookup also gave 0.
        hydrate();
        if (event_type_serial_ == 0) {
            event_type_serial_ = db_int("SELECT event_type FROM event_event_type_links WHERE event=" + serial(), 0);
        }
        return event_type_serial_;
    }

    public static long getIndexSerial(long event_serial) {
        // Builds a temporary Event only to hydrate and read its type serial.
        return new Event(event_serial).event_type_serial();
    }

    /**
     * @return the venue
     */
    public long venueSerial() {
        // Hydrated venue serial, widened to long; 0 when the column is NULL.
        hydrate();
        return mVenueSerial;
    }

    /**
     * get venue name, or the TBA text if the venue doesn't exist
     *
     * @return venue name
     */
    public String getVenueName(Context context) {
        // Builds a Venue for this event's venue serial and uses the overload below.
        Venue venue = new Venue(venueSerial());
        return getVenueName(context, venue);
    }

    /**
     * get venue name, or the TBA text if the venue doesn't exist
     *
     * @return venue name
     */
    public String getVenueName(Context context, Venue venue) {

        final String text;
        // When the venue row does not exist the shared TBA text from Venue is returned instead of
        // a name.
        if (venue.exist()) {
            text = venue.name();
        } else {
            text = Venue.getTBAText();
        }

        return text;
    }

    /**
     * friendly value if exists
     */
    public String price() {
        // Raw price text from the event row, null when there is no row or no value.
        return db_string("SELECT price FROM event WHERE serial = " + serial(), null);
    }

    /**
     * Convert price string to a friendly device number value
     *
     * @return device friendly number as String
     */
    public String price_in_phone_currency() {
        // Reads price as a number, null when absent, and lets Util.currency turn it into display
        // text.
        final Double _price = db_double("SELECT price FROM event WHERE serial = " + serial(), null);
        return Util.currency(_price);
    }

    /**
     * null if undefined
     */
    public String tickets_url() {
        return db_string("SELECT tickets_url FROM event WHERE serial = " + serial(), null);
    }

    /**
     * @return true if price exists
     */
    public boolean has_price() {
        // True when the price column reads as a number; the null default marks a missing price.
        return db_double("SELECT price FROM event WHERE serial = " + serial(), null) != null;
    }

    public String map_uri() {
        return "http://maps.example/map/tilemapresource.xml";
    }

    /**
     * if event is in favorites list
     *
     * @return <strong>true</strong> if event is in favorites list <strong>
     * false</strong> if event not in favorites list
     */
    @Override
    public boolean isFavorite() {
        // Looks up this event's serial in the favorites store.
        return EventFavorites.isFavorite(mSerial);
    }

    /**
     * Add event to favorite list
     *
     * @param activityContext context if available
     */
    @Override
    public void setFavorite(Context activityContext) {
        // Hands this event to EventFavorites with 0 as the second argument; setFavoriteFromSync
        // uses another overload with the serial and 1, 1.
        EventFavorites.addEvent(this, 0, activityContext);
    }

    /**
     * Add event to favorite list
     *
     * @param activityContext context if available
     */
    public void setFavoriteFromSync(Context activityContext) {
        // Sync path: adds by serial through EventFavorites with 1 and 1 as the two numeric
        // arguments.
        EventFavorites.addEvent(activityContext, this.serial(), 1, 1, null);
    }

    /**
     * Remove event from favorites list
     */
    @Override
    public void removeFavorite(Context activityContext) {
        // Deactivates the favorite entry for this event through EventFavorites.
        EventFavorites.deactivateEvent(activityContext, this);
    }

    /**
     * Change favorite status of an event
     *
     * @return favorite status
     */
    @Override
    public int moveToNextStatus(Context activityContext, int status) {
        // EventFavorites computes and stores the next status and returns it.
        return EventFavorites.moveToNextStatus(activityContext, this, status);
    }

    /**
     * favorite events ordered by date
     */
    public static SqlCursorLoader favoritesCursorLoader(Context context) {
        // Loader of favorite events ordered by date, built entirely by EventFavorites.
        return EventFavorites.getEventsOrderByDateCursorLoader(context);
    }

    /**
     * @return start of the closest day in milliseconds, or 0 if there is none
     */
    public static long startOfTheClosestDayTimestamp(Context context) {
        // Returns 0 when there is no event with a start time, otherwise the instant in
        // milliseconds.
        Date day = startOfTheClosestDay(context);
        return day == null ? 0 : day.getTime();
    }

    /**
     * @return with the start of the closes day with events to the current one
     */
    public static Date startOfTheClosestDay(Context context) {
        // Picks the single event start nearest to now, past or future, measured as the absolute
        // difference in seconds. For example, at noon with events at 10:00 (7200 s away) and 15:00
        // (10800 s away), the 10:00 start wins.
        final String lastQuery = "strftime('%s',datetime('now'))";

        String where = "";
        SqliteDB db = Database.getDB(context);

        // Only when the schema has a tba column are events marked TBA (any value other than NULL,
        // '0' or '') left out of the search.
        if (SqliteDB.fieldExists(db, "event", "tba")) {
            where = " AND (tba IS NULL OR tba = '0' OR tba = '')";
        }
        final String query = "SELECT DISTINCT time_start, abs(strftime('%s', time_start) - "
                + lastQuery
                + ") as diff FROM event WHERE time_start IS NOT NULL AND diff IS NOT NULL"
                + where
                + " ORDER BY diff LIMIT 1";
        SqliteDB dataBase = Database.getDB(context);
        // Null when no event qualifies, which leaves result null as well.
        Date start = dataBase.get_datetime(query);
        Date result = null;

        // set to midnight
        if (start != null) {
            // If DateUtil.midnight yields an instant after the original start, the start shifted
            // one day by changeDay is used instead.
            result = DateUtil.midnight(start);
            // if midnight is before the original start time, set day to next day
            if (start.before(result)) {
                result = DateUtil.changeDay(start, false, 1);
            }
        }

        return result;
    }

    /**
     * Retrieves the first day of the festival (the date that has events which
     * comes earlier)
     *
     * @return first day of festival
     */
    public static Long firstDayLong(Context context) {
        // Returns the cached "firstDay" value when present; otherwise computes it, but stores it
        // only when events exist, so an empty database does not fix the fallback date in the
        // cache.
        Long preference;
        if (PrefsCache.getInstance(context).contains("firstDay")) {
            preference = PrefsCache.getInstance(context).get("firstDay", 0L);
        } else {
            final long date_long = firstDay(context).getTime();
            if (numEvents() > 0) {
                PrefsCache.getInstance(context).put("firstDay", date_long);
            }
            preference = date_long;
        }
        return preference;
    }

    /**
     * Retrieves the first day of the festival (the date that has events which
     * comes earlier)
     *
     * @return first day of festival
     */
    public static Date firstDay(Context context) {
        Date date = null;
        // The first_day resource holds year, month and day for a GregorianCalendar, whose month
        // index starts at 0 for January; a year of 0 means the day is taken from the event data
        // instead.
        final int[] first_from_resource = context.getResources().getIntArray(R.array.first_day);
        if (first_from_resource[0] == 0) {
            // The earliest start text is cached as "firstDateStr"; MIN(time_start) is queried only
            // when nothing is cached and events exist.
            String first_date_str = PrefsCache.getInstance(context).get("firstDateStr", null);
            if (first_date_str == null && numEvents() > 0) {
                first_date_str = Database.getDB(context).getString("SELECT MIN(time_start) FROM event");
                if (first_date_str != null) {
                    PrefsCache.getInstance(context).put("firstDateStr", first_date_str);
                }
            }
            // Midnight of the earliest start parsed as UTC, or of the current date and time when
            // no start was found.
            date = DateUtil.midnight(first_date_str == null ? com.pritelor.core.model.Model.currentDateTime() : DateUtil.datetime_from_utc(first_date_str));
        } else {
            date = DateUtil.midnight(new GregorianCalendar(
                    first_from_resource[0], 
                    first_from_resource[1], 
                    first_from_resource[2]
            ).getTime());
        }
        return date;
    }

    /**
     * Retrieves the last day of the festival (the date that has events which
     * comes later)
     *
     * @return last day of festival
     */
    public static Long lastDayLong(Context context) {
        // Same caching as firstDayLong, under the "lastDay" key.
        Long preference;
        if (PrefsCache.getInstance(context).contains("lastDay")) {
            preference = PrefsCache.getInstance(context).get("lastDay", 0L);
        } else {
            final long date_long = lastDay(context).getTime();
            if (numEvents() > 0) {
                PrefsCache.getInstance(context).put("lastDay", date_long);
            }
            preference = date_long;
        }
        return preference;
    }

    /**
     * Retrieves the last day of the festival (the date that has events which
     * comes later)
     *
     * @return last day of festival
     */
    public static Date lastDay(Context context) {
        Date date = null;
        // The last_day resource uses the same year, zero-based month and day layout, with a year
        // of 0 meaning the value comes from the data.
        final int[] last_from_resource = context.getResources().getIntArray(R.array.last_day);

        // get it by looking into the dates from DB and save it for next times
        if (last_from_resource[0] == 0) {
            String last_date_str = PrefsCache.getInstance(context).get("lastDateStr", null);
            if (last_date_str == null && numEvents() > 0) {
                // The last day is based on the latest start time, not the latest stop time; the
                // result is cached as "lastDateStr".
                last_date_str = Database.getDB().getString("SELECT MAX(time_start) FROM event");
                if (last_date_str != null) {
                    // save in preferences for next times
                    PrefsCache.getInstance(context).put("lastDateStr", last_date_str);
                }
            }
            // Midnight of the latest start parsed as UTC, or of the current date and time when
            // there are no events.
            date = DateUtil.midnight(last_date_str == null ? com.pritelor.core.model.Model.currentDateTime() : DateUtil.datetime_from_utc(last_date_str));
        } else {
            // set the date by using the resources
            date = DateUtil.midnight(new GregorianCalendar(
                    last_from_resource[0],
                    last_from_resource[1],
                    last_from_resource[2]
            ).getTime());
        }
        return date;
    }


    /**
     * event thumbnail picture, uses the event type thumbnail when the event
     * doesn't have a picture_url
     */
    @Override
    public Bitmap picture(String url, FileCache.Listener listenerRef) {
        // mPicture_url is null only when neither the event nor its type has a picture URL, since
        // the hydrate query already falls back to the type's picture; in that case the Index
        // picture is returned and the url argument is not used.
        hydrate();
        return mPicture_url == null
                ? (new Index(event_type_serial())).picture(listenerRef)
                : super.picture(url, listenerRef);
    }

    @Override
    public String picture_big_url() {
        // Same empty-to-NULL and COALESCE fallback as the hydrate query, for the big picture URL;
        // null when neither value exists.
        return db_ascii("SELECT COALESCE( CASE e.picture_big_url WHEN '' THEN null ELSE e.picture_big_url END, et.picture_big_url ) FROM event AS e "
                + "LEFT JOIN event_type AS et ON e.event_type = et.serial "
                + "WHERE e.serial = " + serial(), null);
    }

    /**
     * lists events params
     *
     * @return start and stop as UTC ISO strings, defaulting to one day from start
     */
    public static String[] listEventsParams(Date from, Date to) {
        // Without an end, the range covers 86,400,000 ms, that is 24 hours after from. The two
        // strings come in start, end order, matching ?1 and ?2 of the time range filter in
        // eventsQuery.
        if (to == null) {
            to = new Date(from.getTime() + 86400000L);
        }
        return new String[]{
            (DateUtil.getDatetimeAsUtcIsoString(from)),
            (DateUtil.getDatetimeAsUtcIsoString(to))
        };
    }

    /**
     * columns of the events list projection
     */
    protected static final Projection PROJECTION_EVENTS = new Projection(
            "event.serial _id",
            "event.name",
            "event.time_start",
            "event.time_stop",
            "event.show_whatson",
            "event.picture_url",
            "event.subtitle",
            "event.time_display",
            "event.access_restriction",
            "event.access_effect",
            "event.registration_requirement",
            "event.original_serial",
            "event.display_style",
            "event.tickets_url",
            "event.name_index",
            "venue.serial",
            "venue.address_street",
            "venue.name",
            "venue.gps_lat",
            "venue.gps_long",
            "main_parent.name"
    );

    /**
     * @return projection with dynamic columns depending on settings and schema
     */
    public static Projection getProjectionEvents() {
        // Starts a new Projection with the base columns and appends optional ones after them, so
        // the base columns keep their order at the front.
        Projection projection = new Projection(PROJECTION_EVENTS.columnsSqlArray());
        if (Settings.getBoolean("CONFIG_enable_quick_play_schedule_list_icon", true)) {
            // Checking if video or audio exists
            projection.addColumn("(" + DataObject.getDataExtensionByKeyQuery("videos", "event.serial", "event") + ") AS video_link");
            projection.addColumn("(" + DataObject.getDataExtensionByKeyQuery("music", "event.serial", "event") + ") AS music_link");
        }
        if (Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false)) {
            // Joins the colours of all of an event's categories with commas; queries that enable
            // the colour setting join the main_event_category alias and group by event.serial so
            // this aggregate gets one row per event.
            projection.addColumn("GROUP_CONCAT(main_event_category.background_color, ',') main_event_category__background_color");
        }
        // When EventbriteApi reports it is enabled, that service's id column is added.
        if (EventbriteApi.isEnabled()) {
            projection.addColumn("event.eventbrite_id");
        }
        // These image columns are added only when the schema has them.
        if (SqliteDB.fieldExists(Event.TABLE_NAME, "event.top_right_image_url")) {
            projection.addColumn("event.top_right_image_url");
        }
        if (SqliteDB.fieldExists(Event.TABLE_NAME, "event.left_image_url")) {
            projection.addColumn("event.left_image_url");
        }

        return projection;
    }

    /**
     * loader for ticket info of this event and the events of its group
     *
     * @param context context
     * @return loader
     */
    public Loader<Cursor> ticketCursorLoader(final Context context) {
        // Lists this event and every event sharing its group_event, keeping only those with a
        // non-empty price or tickets URL. When group_event is NULL the comparison is never true in
        // SQL, so only this event can match.
        final SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT event.serial as _id,event.price as price, event.tickets_url as ticket_url,event.time_start as date,venue.name as venue ");
        sqlQuery.sqlAppend(" FROM event ");
        sqlQuery.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
        sqlQuery.sqlAppend(" WHERE (event.serial = ?1 ");
        sqlQuery.sqlAppend(" OR group_event = (SELECT group_event from event WHERE event.serial = ?1)) ");
        sqlQuery.sqlAppend(" AND (event.price <> '' OR event.tickets_url <> '')  ");
        sqlQuery.sqlAppend(" ORDER BY time_start");
        // One argument is enough because both ?1 markers refer to the same parameter.
        sqlQuery.sqlArgsAppend(serial() + "");
        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * returns the query for an events cursor
     *
     * @return query
     */
    public static SqlQuery eventsQuery(final Context context,
                                       final TimeFrame timeFrame,
                                       final Date timeFrom,
                                       final Date timeTo,
                                       final int topFilter,
                                       final String topFiltersIN,
                                       final String categorySerials,
                                       final Location location,
                                       final double radius,
                                       final String sortBy,
                                       boolean isWhatson,
                                       final Integer[] eventSerialsIN,
                                       final String sqlJoin,
                                       final boolean onlyBottom) {
        // Builds the schedule query in a fixed order: projection, joins, "WHERE 1", then each
        // filter as an " AND ..." clause, GROUP BY and an optional ORDER BY.
        final SqlQuery sqlQuery = new SqlQuery();
        // location
        RectF boundingBox = (null == location ? null : LocationUtil.boundingBoxForLocation(location, radius));

        sqlQuery.sqlAppend("SELECT DISTINCT " + getProjectionEvents().columnsSql() + " FROM event");

        // will join with categories 
        if (!TextUtils.isEmpty(categorySerials)) {
            sqlQuery.sqlAppend(" JOIN event_event_category_links ON event.serial = event_event_category_links.event JOIN event_category ON event_category.serial = event_event_category_links.event_category");
        }
        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        if (showCatColorInSchedule) {
            sqlQuery.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial " +
                    "JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category");
        }

        sqlQuery.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");

        // onlyBottom joins on the parent side, and the later "event_parent IS NULL" keeps events
        // that have no children; otherwise the join is on the child side and "event_child IS NULL"
        // keeps events that are not anyone's child.
        if (onlyBottom) {
            sqlQuery.sqlAppend(" LEFT JOIN event_event_links ON event_event_links.event_parent = event.serial");
        } else {
            sqlQuery.sqlAppend(" LEFT JOIN event_event_links ON event_event_links.event_child = event.serial");
        }

        // A topFilter of -1 means no top filter. When the link table exists the filter is applied
        // as a join here; otherwise it becomes a condition on event.top_filter_ref below.
        boolean eventTopFilterLinksTableExists = SqliteDB.tableExists(Database.getDB(context), "event_top_filter_links");
        if (topFilter != -1 && eventTopFilterLinksTableExists) {
            sqlQuery.sqlAppend(" JOIN event_top_filter_links ON event_top_filter_links.event = event.serial AND event_top_filter_links.top_filter = " + topFilter);
        }
        // add another join if needed
        if (!TextUtils.isEmpty(sqlJoin)) {
            sqlQuery.sqlAppend(sqlJoin);
        }

        // where params start
        sqlQuery.sqlAppend(" WHERE 1");
        // show events that have show_whatson selected
        if (isWhatson) {
            sqlQuery.sqlAppend(" AND event.show_whatson=1");
        }
        // A non-null timeFrame takes precedence, and timeFrom and timeTo are then ignored.
        // SQLite's datetime('now') is UTC and is compared as text with the stored start and stop
        // values.
        if (timeFrame != null) {
            switch (timeFrame) {

                // timestamp is between start and stop of an event
                case NOW:
                    sqlQuery.sqlAppend(" AND event.time_start <= datetime('now') AND event.time_stop >= datetime('now')");
                    break;

                // upcoming
                case FUTURE:
                    sqlQuery.sqlAppend(" AND event.time_start > datetime('now')");
                    break;

                // all events
                default:
                    break;
            }
        } else if (timeFrom != null) {
            // Half-open range from timeFrom inclusive to timeTo exclusive; with no timeTo, an
            // event starting exactly 24 hours after timeFrom is excluded.
            Date to = timeTo;
            if (to == null) {
                to = new Date(timeFrom.getTime() + 86400000L); // one day by default
            }
            sqlQuery.sqlAppend(" AND event.time_start >= ?1 AND event.time_start < ?2");
            // Arguments are appended in the same order as the ?1 and ?2 markers they fill.
            sqlQuery.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(timeFrom));
            sqlQuery.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(to));
        }

        if (topFilter != -1 && !eventTopFilterLinksTableExists) {
            sqlQuery.sqlAppend(" AND event.top_filter_ref=" + topFilter);
        }
        // some filters keep their data in top_filter_ref; a list of ids is added here
        if (!TextUtils.isEmpty(topFiltersIN)) {
            // topFiltersIN is inserted into the SQL as written, so it must already be a
            // comma-separated list.
            sqlQuery.sqlAppend(" AND event.top_filter_ref IN (" + topFiltersIN + ")");
        }
        if (!TextUtils.isEmpty(categorySerials)) {
            // An event matches when it is linked to one of the categories or to any category whose
            // parent is one of them.
            sqlQuery.sqlAppend(" AND (event_event_category_links.event_category IN (" + categorySerials + ")");
            sqlQuery.sqlAppend(" OR event_category.parent_ref IN (" + categorySerials + "))");
        }
        if (showCatColorInSchedule) {
            sqlQuery.sqlAppend(" AND main_event_category.background_color IS NOT NULL");
        }
        if (location != null) {
            // RectF sides can come in either order, so each comparison picks the smaller side as
            // the lower bound: longitude lies between left and right, latitude between top and
            // bottom.
            sqlQuery.sqlAppend(" AND venue.gps_long >= "
                    + (boundingBox.left < boundingBox.right ? boundingBox.left : boundingBox.right)
                    + " AND " + "venue.gps_long" + " <= "
                    + (boundingBox.left < boundingBox.right ? boundingBox.right : boundingBox.left)
                    + " AND " + "venue.gps_lat" + " >= "
                    + (boundingBox.top < boundingBox.bottom ? boundingBox.top : boundingBox.bottom)
                    + " AND " + "venue.gps_lat" + " <= "
                    + (boundingBox.top < boundingBox.bottom ? boundingBox.bottom : boundingBox.top));

        }
        // include serials
        if (eventSerialsIN != null) {
            // Serials are joined with commas into an IN list; an empty array gives "IN ()".
            sqlQuery.sqlAppend(" AND event.serial IN (" + TextUtils.join(",", eventSerialsIN) + ")");
        }

        if (onlyBottom) {
            sqlQuery.sqlAppend(" AND event_event_links.event_parent IS NULL");
        } else {
            // Besides having no link as a child, the event must also have parent_ref 0 or NULL.
            sqlQuery.sqlAppend(" AND (event.parent_ref = 0 OR event.parent_ref IS NULL)");
            sqlQuery.sqlAppend(" AND event_event_links.event_child IS NULL");
        }

        // Folds the duplicate rows that category and link joins produce for one event into one
        // row.
        sqlQuery.sqlAppend(" GROUP BY event.serial");

        if (!TextUtils.isEmpty(sortBy)) {
            // sortBy is inserted into the SQL as a raw ORDER BY fragment.
            sqlQuery.sqlAppend(" ORDER BY " + sortBy);
        }

        return sqlQuery;
    }

    /**
     * get events category cursor
     *
     * @deprecated use SqlCursorLoader instead
     */
    @Deprecated
    @Override
    public Cursor categories() {
        // Distinct category serials linked to this event; null when the query throws, otherwise
        // the caller closes the cursor.
        Cursor _c = null;
        try {
            _c = Database.getDB().query(
                    "SELECT DISTINCT event_category as _id FROM event_event_category_links where event = ?1", new String[]{String.valueOf(serial())});
        } catch (Throwable t) {
            Log.e("Event.categories()", t.toString());
        }
        return _c;
    }

    /**
     * event related serials comma separated
     *
     * @return serials of linked events
     */
    @Override
    public String related() {
        // Comma-separated serials of related events, taken from the related_events column.
        return getString("related_events");
    }

    /**
     * get related events cursor
     *
     * @return cursor with related events
     */
    @Override
    public Cursor relatedCursor() {
        // The related list is inserted directly into the IN clause and the events are ordered by
        // start time; null when the query throws.
        Cursor _c = null;
        try {
            _c = Database.getDB().query(
                    "SELECT serial FROM event WHERE serial IN (" + related() + ") ORDER BY time_start");
        } catch (Throwable t) {
            Log.e("Event.relatedCursor()", t.toString());
        }
        return _c;
    }

    /**
     * get cursor with filter day
     *
     * @return cursor with filter day
     */
    public static Cursor dates_events_top_filter() {
        Cursor _c = null;
        try {
            // One row per top_filter_ref, giving the two-digit day of the month of its earliest
            // and latest event start.
            _c = Database.getDB().query("SELECT top_filter_ref, strftime('%d',MIN(time_start)), strftime('%d',MAX(time_start)) FROM event GROUP BY 1");
        } catch (Throwable t) {
            Log.e("Event.dates_events_top_filter()", t.toString());
        }
        return _c;
    }

    /**
     * sqlite formatted like query
     */
    public static String[] search_format(String q) {
        // put wildcards at both ends
        String keywords = "%" + q + "%";

        return new String[]{keywords};
    }

    /**
     * search events using like query
     *
     * @param q search text
     * @return cursor with events whose search field is LIKE q
     */
    public static Cursor search_event(String q) {
        Cursor _c = null;
        try {
            // Matches on the event's search column and returns event serials ordered by start
            // time.
            _c = Database.getDB().query("SELECT e.serial AS _id FROM event AS e LEFT JOIN venue AS v ON e.venue = v.serial WHERE e.search LIKE ?1  ORDER BY e.time_start", search_format(q));
        } catch (Throwable t) {
            Log.e("Event.search( " + q + " )", t.toString());
        }
        return _c;
    }

    /**
     * search events and venues using like query
     *
     * @param q search text
     * @return cursor with events and venues matching q
     */
    public static Cursor search_multi(String q) {
        Cursor _c = null;
        try {
            // Unites matching events (rank 3, label 'event', sorted by start time) with matching
            // venue names (rank 1, label 'place', sorted by name). ORDER BY 2,4 puts all venues
            // before all events.
            _c = Database.getDB().query("SELECT e.serial AS _id, 3, 'event', e.time_start FROM event AS e LEFT JOIN venue AS v ON e.venue = v.serial WHERE e.search LIKE ?1  UNION SELECT serial AS _id, 1, 'place', name FROM venue WHERE name LIKE ?1  ORDER BY 2,4", search_format(q));
        } catch (Throwable t) {
            Log.e("Event.search( " + q + " )", t.toString());
        }
        return _c;
    }

    /**
     * open cursor for the event types linked to this event, with their
     * category group name
     *
     * @return cursor with event type serials and group names
     * @deprecated use SqlCursorLoader instead
     */
    @Deprecated
    public Cursor eventTypes() {
        Cursor cursor = null;
        try {
            // Orders the linked event types by category order, group name, then the type's own
            // order and name fields; null is returned when the query throws.
            final String query = "SELECT DISTINCT eetl.event_type as _id, etetcl.group_name FROM event_event_type_links eetl JOIN event_type et ON et.serial = eetl.event_type LEFT JOIN event_type_event_type_category_links etetcl ON etetcl.event_type = et.serial LEFT JOIN event_type_category etc ON etc.serial = etetcl.event_type_category WHERE eetl.event = ?1 ORDER BY etc.sort_order, etetcl.group_name, et.sort_order, et.name_index, et.name_last, et.name COLLATE NOCASE";
            cursor = Database.getDB().query(
                    query,
                    new String[]{String.valueOf(serial())});
        } catch (Throwable t) {
            Log.e("Event.eventTypes( " + serial() + " )", t.toString());
        }
        return cursor;
    }

    public static Projection getProjectionIndex() {
        // Index columns plus the linked entity name under the alias entity_name, which
        // eventTypesCursorLoader sorts on.
        Projection projection = new Projection(Index.PROJECTION_INDEX.columnsSqlArray());
        projection.addColumn("entity.name entity_name");
        return projection;
    }

    /**
     * loader for the event types linked to this event, with their entity
     * names, ordered by category
     *
     * @return loader of event types
     */
    public SqlCursorLoader eventTypesCursorLoader(Context context) {
        // Loader for the event types linked to this event, with the entity named on each link.
        // GROUP BY leaves one row per type even when the category joins give several.
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + getProjectionIndex().columnsSql() + " FROM event_type");
        sqlQuery.sqlAppend(" JOIN event_event_type_links ON event_type.serial=event_event_type_links.event_type");
        sqlQuery.sqlAppend(" LEFT JOIN entity ON event_event_type_links.entity_ref=entity.serial AND event_event_type_links.event_type=event_type.serial");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        sqlQuery.sqlAppend(" WHERE event_event_type_links.event = ? ");

        sqlQuery.sqlAppend(" GROUP BY event_type.serial");

        sqlQuery.sqlAppend(
                " ORDER BY "
                        + "event_type_category.sort_order, "
                        + "event_type_event_type_category_links.group_name, "
                        + "entity.sort_order, "
                        + "entity_name, "
                        + "event_type.sort_order, "
                        + "event_type.name_index COLLATE NOCASE, "
                        + "event_type.name COLLATE NOCASE");

        // Bound to the single ? in the WHERE clause.
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));

        return new SqlCursorLoader(
                context,
                sqlQuery
        );
    }

    /**
     * Gets the event serial corresponding to an original serial with the
     * specified original serial.
     *
     * @param originalSerial event original serial
     * @return corresponding serial from an event with the specified original
     * serial
     */
    @Nullable
    public static Long getSerial_from_originalSerial(@Nullable String originalSerial) {
        // Delegates the lookup to DataObject for the event table.
        return DataObject.getSerial_from_originalSerial(TABLE_NAME, originalSerial);
    }

    /**
     * Gets the original serial corresponding to an event serial with the
     * specified original serial.
     *
     * @param serial event serial
     * @return corresponding original serial from an event with the specified
     * serial
     */
    @Nullable
    public static String getOriginalSerial_from_serial(long serial) {
        // Null when no event row has this serial.
        return db_ascii("SELECT " + "original_serial FROM event WHERE serial = '" + serial + "'", null);
    }

    /**
     * gets the category of the event if it has exactly one
     *
     * @return category serial, or -1
     */
    public int categorySerial() {
        // Returns a serial only when exactly one category is linked; zero, several or a failed
        // query all give -1.
        int catSerial = -1;
        final Cursor cursor = categories();
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                catSerial = cursor.getInt(0);
            }
            cursor.close();
        }
        return catSerial;
    }

    /**
     * gets the master event of this event
     *
     * @return master event serial
     */
    public int masterEventRef() {
        // event_ref column of this row, -1 when there is no row.
        return db_int("SELECT event_ref from event WHERE serial = " + serial(), -1);
    }

    /**
     * gets the parent event of sub event
     *
     * @return parent event serial
     */
    @Override
    public int parentRef() {
        // Parent found through event_event_links rather than a column on the event, -1 when the
        // event is nobody's child.
        return db_int("SELECT event_parent from event_event_links WHERE event_child = " + serial(), -1);
    }

    public String groupEvent() {
        // group_event of this row, or an empty string when absent.
        return db_ascii("SELECT group_event from event WHERE serial = " + serial(), "");
    }

    public Cursor eventsByGroupEvent() {
        Cursor _c = null;
        String serial = groupEvent();
        // Without a group_event nothing is queried and null is returned; otherwise the result also
        // includes this event itself.
        if (!TextUtils.isEmpty(serial)) {
            try {
                final String query = "SELECT DISTINCT serial as _id FROM event where group_event = ?1 ORDER BY time_start";
                _c = Database.getDB().query(query, new String[]{serial});
            } catch (Throwable t) {
                Log.e("Event.events( " + serial() + " )", t.toString());
            }
        }
        return _c;
    }

    /* get this sub event and sibling sub events by group_event criteria */
    public SqlCursorLoader selfAndSiblingsCursorLoader(Context context) {
        // Loader for this event and every event sharing its non-empty group_event, ordered by
        // start time.
        final SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + getProjectionEvents().columnsSql() + " FROM event");
        sqlQuery.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");

        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        // With the colour setting on, only events linked to a category whose background_color is
        // not empty are kept.
        if (showCatColorInSchedule) {
            sqlQuery.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial " +
                    "JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''"
            );
        }

        sqlQuery.sqlAppend(" WHERE event.serial = ?");
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));

        String serial = groupEvent();
        if (!TextUtils.isEmpty(serial)) {
            // The positional ? markers are filled in append order, so the serial argument must
            // come before the group argument.
            sqlQuery.sqlAppend(" OR event.group_event = ?");
            sqlQuery.sqlArgsAppend(serial);
        }

        sqlQuery.sqlAppend(" GROUP BY event.serial");

        sqlQuery.sqlAppend(" ORDER BY event.time_start");

        return new SqlCursorLoader(
                context,
                sqlQuery
        );
    }

    /**
     * gets the number of events in the database
     */
    public static int numEvents() {
        // Returns 0 when the table is empty or the query fails; the failure is logged.
        int _result = 0;
        try {
            Cursor _events = Database.getDB().query(
                    "SELECT count(serial) FROM event");
            if (null != _events) {
                if (_events.getCount() > 0 && _events.moveToFirst()) {
                    _result = _events.getInt(0);
                }
                _events.close();
            }
        } catch (Throwable t) {
            Log.e(TAG, "numEvents", t);
        }
        return _result;
    }

    /**
     * replaces the start_time_and_date_display key with the relative date text
     */
    @Override
    protected String parseMatch(Context context, String url, Map<String, String> isSet, String match, String fullKey, boolean encode) {
        // Only the start_time_and_date_display key is handled here; every other key goes to the
        // parent.
        if (fullKey.equals("start_time_and_date_display")) {
            String replacement = getDateString();
            return url.replace(match, replacement);
        } else {
            return super.parseMatch(context, url, isSet, match, fullKey, encode);
        }
    }

    /**
     * form: table_name column_name
     *
     * @param url       URL
     * @param isSet     set keys
     * @param match     match
     * @param fullKey   full key
     * @param table     table name
     * @param key       key name
     * @param urlencode encode as UTF-8?
     * @return url with the venue value replaced
     */
    @Override
    protected String parseSplitMatch(String url, Map<String, String> isSet, String match, String fullKey, String table, String key, boolean urlencode) {
        // For venue keys the value is read from this event's venue row. When encoding is asked for
        // it is URL-encoded as UTF-8; if that throws, the error is logged and the raw value is
        // used.
        if (table.equals("venue")) {
            long venueSerial = venueSerial();
            Venue _venue = new Venue(venueSerial);
            String data = _venue.getString(key);
            if (urlencode) {
                try {
                    data = URLEncoder.encode(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "parseMatch", e);
                }
            }
            return url.replace(match, data);
        } else {
            return super.parseSplitMatch(url, isSet, match, fullKey, table, key, urlencode);
        }
    }

    /* relative start date text, e.g. today or tomorrow, followed by the start time */
    private String getDateString() {
        // Builds a relative label from the hour and day of the month of now and of the event, both
        // in the festival time zone, and compares days of the month only. The end-of-day hour
        // comes from the midnight_hour resource, and hours after 17 count as night.
        int EOD = Controller.getInstance().getResources().getInteger(R.integer.midnight_hour);
        int startOfNight = 17;
        String dateString = "";
        Calendar cal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowDay = cal.get(Calendar.DATE);

        // The time is set first and the festival zone afterwards, so the fields read next are
        // festival-zone values for the event's instant.
        cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.setTime(timeStart);
        cal.setTimeZone(DateUtil.getFestivalTimeZone());

        int _hour = cal.get(Calendar.HOUR_OF_DAY);
        int _day = cal.get(Calendar.DATE);

        int t = -1;

        // Days of the month for tomorrow and yesterday, used to classify events outside today.
        Calendar calTm = Calendar.getInstance(DateUtil.getFestivalTimeZone());
        calTm.add(Calendar.DATE, 1);
        int dayTm = calTm.get(Calendar.DATE);

        Calendar calYes = Calendar.getInstance(DateUtil.getFestivalTimeZone());
        calYes.add(Calendar.DATE, -1);
        int dayYesterday = calYes.get(Calendar.DATE);

        // Tests run in order, so the first match wins. For example, at 15:00 an event at 21:00
        // today has a different hour, is not below EOD, and 21 > 17 gives "tonight".
        if (nowDay == _day) {
            if (_hour == nowHour) {
                t = R.string.now;
            } else if (_hour < EOD && nowHour > EOD) {
                t = R.string.last_night;
            } else if (_hour > startOfNight) {
                t = R.string.tonight;
            } else if (nowHour < EOD) {
                t = R.string.coming_up_today;
            } else {
                t = R.string.today;
            }
        } else if (_day == dayTm) {
            // event is for tomorrow
            if (_hour < EOD && nowHour >= EOD) {
                // event is before present end of day
                t = R.string.tonight;
            } else if (_hour > startOfNight) {
                // event is late at night
                t = R.string.tomorrow_night;
            } else {
                // event is normal time
                t = R.string.tomorrow;
            }
        } else if (_day == dayYesterday) {
            // event is for yesterday
            if (_hour > EOD && nowHour < EOD) {
                // event is after EOD, current time is before EOD yesertday
                t = R.string.earlier_today;
            } else if (_hour >= EOD) {
                // event is after EOD, current time is after EOD yesterday
                t = R.string.yesterday;
            } else {
                // ealier than EOD yesterday
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMdd");
                dateString = dateFormat.format(cal.getTime());
            }
        } else {
            // Events outside the three nearby days get a month abbreviation and a day number
            // instead of a word.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMdd");
            dateString = dateFormat.format(cal.getTime());
        }
        if (t != -1) {
            dateString = Controller.getInstance().getString(t);
        }

        // Always appends the start time in 12-hour form with AM/PM and the festival zone name, for
        // example "tonight 9:00 PM" followed by the zone.
        SimpleDateFormat formatter2 = new SimpleDateFormat("h:mm a z");
        formatter2.setTimeZone(DateUtil.getFestivalTimeZone());
        dateString = dateString + " " + formatter2.format(cal.getTime());

        return dateString;
    }

    /**
     * whether the count query returns more than zero
     *
     * @param query count query taking the serial as argument
     * @return true if the count is greater than zero
     */
    public static boolean hasSpeakers(final String query, final long control_serial) {
        // The caller's query must take the serial as its first argument and return a count in its
        // first column; any failure gives false.
        boolean _result = false;
        try {
            Cursor _cur = Database.getDB().query(query, new String[]{Long.toString(control_serial)});
            if (null != _cur) {
                if (_cur.getCount() > 0 && _cur.moveToFirst()) {
                    final int count = _cur.getInt(0);
                    if (count > 0) {
                        _result = true;
                    }
                }
                _cur.close();
            }
        } catch (Throwable t) {
            Log.e(TAG, "hasSpeakers", t);
        }
        return _result;
    }

    

    /**
     * A non-empty time_display text wins over the formatted start and stop times.
     */
    public String getDateTimeString(final Context context) {
        final String timeDisplay = getTimeDisplay(context);
        final String dateTimeString;
        if (!TextUtils.isEmpty(timeDisplay)) {
            dateTimeString = timeDisplay;
        } else {
            dateTimeString = getDateTimeFormatted();
        }
        return dateTimeString;
    }

    /**
     * Get category background color
     *
     * @param context Context
     * @return color string
     */
    public String getCategoryBgColor(Context context) {
        // Returns the background colour of the first linked category that has one, or null. The
        // finally block closes the cursor even on the early return.
        Cursor _c = null;
        try {
            final String query = "SELECT event_category.background_color FROM " +
                    "event_category JOIN event_event_category_links" +
                    " ON event_category = event_category.serial" +
                    " WHERE event = ?1 AND event_category.background_color IS NOT NULL LIMIT 1";
            _c = Database.getDB(context).query(
                    query, new String[]{String.valueOf(this.serial())});

            if (_c.getCount() > 0) {
                _c.moveToFirst();
                return _c.getString(0);
            }
        } catch (Throwable t) {
            Log.e("Event.categories()", t.toString());
        } finally {
            if (_c != null) {
                _c.close();
            }
        }
        return null;
    }


    /**
     * Get category with valid background color
     *
     * @param context Context
     * @return event category
     */
    public EventCategory getCategoryWithColor(Context context) {
        Cursor _c = null;
        EventCategory eventCat = null;

        // The lookup runs only when the schema has a background_color column; otherwise null is
        // returned.
        if (SqliteDB.fieldExists("event_category", "event_category.background_color")) {

            try {
                final String query = "SELECT event_category.serial FROM event_category" +
                        " JOIN event_event_category_links ON event_category = event_category.serial" +
                        " WHERE event = ?1 AND event_category.background_color IS NOT NULL LIMIT 1";

                _c = Database.getDB(context).query(query, new String[]{String.valueOf(this.serial())});
                if (_c.getCount() > 0) {
                    _c.moveToFirst();
                    eventCat = new EventCategory(_c.getInt(0));
                }
            } catch (Throwable t) {
                Log.e("Event.getCategoryWithColor()", t.toString());
            } finally {
                if (_c != null) {
                    _c.close();
                }
            }
        }
        return eventCat;
    }

    /**
     * Serials are joined with commas into an IN list that is passed as the extra WHERE text.
     */
    public static SqlCursorLoader getEventsFromSerialsOrderByDateCursorLoader(Context context, Long[] eventSerialsIN) {
        String whereClause = " AND event.serial IN (" + TextUtils.join(",", eventSerialsIN) + ")";
        return getEventsOrderByDateCursorLoader(context, whereClause);
    }

    /**
     * An empty types array adds no type filter; each type is put in single quotes inside the IN
     * list.
     */
    public static SqlCursorLoader getEventsFromSerialsAndTypeOrderByDateCursorLoader(Context context, Long[] eventSerialsIN, String[] types) {
        String whereClause = " AND event.serial IN (" + TextUtils.join(",", eventSerialsIN) + ")";
        if (types.length > 0){
            whereClause += " AND event.details_display_type IN ('" + TextUtils.join("','", types) + "')";
        }
        return getEventsOrderByDateCursorLoader(context, whereClause);
    }

    public static SqlCursorLoader getEventsFromSerialsOrderByDateCursorLoader(Context context, String eventSerialsIN, String[] types) {
        // eventSerialsIN is inserted as written, so it must already be a comma-separated list.
        String whereClause = " AND event.serial IN (" + eventSerialsIN + ")";
        if (types.length > 0){
            whereClause += " AND event.details_display_type IN ('" + TextUtils.join("','", types) + "')";
        }
        return getEventsOrderByDateCursorLoader(context, whereClause);
    }

    public static SqlCursorLoader getEventsFromOriginalSerialsOrderByDateCursorLoader(Context context, String[] original_serial) {
        // adding '0' to avoid error when there are no original serials set
        String whereClause = " AND event.original_serial IN ('0','" + TextUtils.join("','", original_serial) + "')";
        return getEventsOrderByDateCursorLoader(context, whereClause);
    }

    /**
     * whereClause must begin with " AND" because it is appended after "WHERE 1"; an empty clause
     * adds no WHERE at all.
     */
    public static SqlCursorLoader getEventsOrderByDateCursorLoader(Context context, String whereClause) {
        final SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT " + getProjectionEvents().columnsSql() + " FROM event");
        sqlQuery.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");

        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        if (showCatColorInSchedule) {
            // With the left-join setting both joins become LEFT JOINs, so events without a
            // coloured category are kept; otherwise they are dropped.
            if (Settings.getBoolean("CONFIG_category_color_in_schedule_allow_left_join", false)) {
                sqlQuery.sqlAppend(" LEFT");
            }
            sqlQuery.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial");
            if (Settings.getBoolean("CONFIG_category_color_in_schedule_allow_left_join", false)) {
                sqlQuery.sqlAppend(" LEFT");
            }
            sqlQuery.sqlAppend(" JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''"
            );
        }

        if (!TextUtils.isEmpty(whereClause)) {
            sqlQuery.sqlAppend(" WHERE 1 ");
            sqlQuery.sqlAppend(whereClause);
        }

        sqlQuery.sqlAppend(" GROUP BY event.serial");

        // Events with the same start time are ordered by name.
        sqlQuery.sqlAppend(" ORDER BY event.time_start, event.name");

        return new SqlCursorLoader(
                context,
                sqlQuery
        );
    }

    /**
     * Scans from the start and stops at the first event running now that has more than half its
     * duration and under four hours left, at a running event of zero length, or at the first event
     * starting at or after now. For example, at 14:00 an event from 13:00 to 16:00 has 2 of 3
     * hours left (0.67) and is chosen, while one from 12:00 to 15:00 has only a third left and is
     * passed over.
     */
    public static int getPositionOfCurrentTime(Cursor cursor) {
        int columnStartTimeIndex = getProjectionEvents().index("event.time_start");
        int columnStopTimeIndex = getProjectionEvents().index("event.time_stop");

        if (cursor != null && cursor.getCount() > 0) {
            // Rewinds to before the first row so the loop visits every row, whatever position the
            // cursor had.
            cursor.moveToPosition(-1);
            // just gets the current time
            long nowTimestamp = System.currentTimeMillis();

            while (cursor.moveToNext()) {
                String dateStart = cursor.getString(columnStartTimeIndex);
                String dateStop = cursor.getString(columnStopTimeIndex);

                Date timeStart = DateUtil.datetime_from_utc(dateStart);
                Date timeStop = DateUtil.datetime_from_utc(dateStop);
                // Rows with a missing or unparsable start or stop are skipped.
                if (timeStart != null && timeStop != null) {

                    // event has started, now needs to check if the event still playing
                    long startTimestamp = timeStart.getTime();
                    long stopTimestamp = timeStop.getTime();
                    if (startTimestamp <= nowTimestamp && stopTimestamp >= nowTimestamp) {
                        // event duration
                        long diff = stopTimestamp - startTimestamp;

                        if (diff < 0) {
                            // time stop is before time_start
                            continue;
                        }

                        // event has zero duration
                        if (diff == 0) {
                            break;
                        }

                        // time left in this event
                        long timeLeftTimestamp = stopTimestamp - nowTimestamp;

                        // proportion of this event remaining
                        float percentageRemaining = (float) timeLeftTimestamp / (float) diff;
                        // hours left in this event
                        float hoursLeftFloat = ((float) timeLeftTimestamp / (1000 * 60 * 60));
                        if (percentageRemaining > 0.5 && hoursLeftFloat < 4) {
                            // less than half of the event has passed
                            break;
                        }
                    }

                    if (timeStart.getTime() >= nowTimestamp) {
                        // getting the first event after the current time
                        break;
                    }
                }
            }
            // When the loop runs off the end, the position equals the count and 0 is returned.
            if (cursor.getPosition() < cursor.getCount()) {
                return cursor.getPosition();
            }
        }
        return 0;
    }

    public static String[] groupNames(Context context) {
        Cursor cursor;
        String[] array = null;
        try {
            // Lists the category group names in category order; events without a group get the
            // search header setting text bound to ?1.
            final String query = "SELECT IFNULL(eecl.group_name, ?1)" +
                    " FROM event e LEFT JOIN event_event_category_links eecl ON eecl.event = e.serial" +
                    " LEFT JOIN event_category ec ON ec.serial = eecl.event_category" +
                    " GROUP BY eecl.group_name" +
                    " ORDER BY ec.sort_order, eecl.group_name";
            SqliteDB db = Database.getDB(context);
            cursor = db.query(query, new String[]{Settings.getString("SEMANTICS_search_event_header_M", "")});
            if (cursor != null){
                // Returns null when there are no rows or the query fails.
                if (cursor.getCount() > 0)	{
                    array = new String[cursor.getCount()];
                    int i = 0;
                    while(cursor.moveToNext()){
                        array[i++] = cursor.getString(0);
                    }
                }
                cursor.close();
            }
        } catch (Throwable t) {
            Log.e("Event.groupNames()", t.toString());
        }
        return array;
    }
    /**
     * True only when the start is strictly before the current date and time.
     */
    public boolean hasStarted() {
        hydrate();
        return timeStart != null && timeStart.before(com.pritelor.core.model.Model.currentDateTime());
    }
    /**
     * Ended counts from the stop time plus a buffer in seconds; with a buffer of 600, an event
     * counts as ended ten minutes after its stop.
     */
    public boolean hasEnded() {
        hydrate();
        return timeStop != null && (timeStop.getTime() +  Settings.getInt("CONFIG_feedback_hide_past_event_buffer_seconds", 0) * 1000) < com.pritelor.core.model.Model.currentDateTime().getTime();
    }
    
 
    /**
     * A reminder value above 0 means a reminder is set.
     */
    public boolean hasReminder(final Context context) {
        return EventFavorites.getReminder(context, serial()) > 0;
    }
    public boolean hasBeenAddedToCalendar() {
        return EventFavorites.isAddedToCalendar(this);
    }

    /**
     * An event marked TBA cannot get a reminder.
     */
    public boolean isRemindable() {
        return !isTBA();
    }

    /**
     * True only when the is_tba column exists and holds "1".
     */
    public boolean isTBA() {
        return SqliteDB.fieldExists(Event.TABLE_NAME, "is_tba")&& getString("is_tba", "0").equals("1");
    }
}
