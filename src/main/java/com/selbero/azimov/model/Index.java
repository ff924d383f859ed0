package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import net.sqlcipher.SQLException;

/**
 * Index is used to model a grouping of different events.
 */
public class Index extends EventObj {
    private static final String TAG = "Index";

    /**
     * Index specific keys used to communicate with the details dialog fragment
     */
    public static final String KEY_SERIAL = "com.selbero.azimov.model.Index.KEY_SERIAL";
    public static final String KEY_EVENT_SERIAL_COME_FROM = "com.selbero.azimov.model.Index.KEY_EVENT_SERIAL_COME_FROM";

    /**
     * The Index type.
     */
    public static final String TYPE =  "index";
    /**
     * The Index type short.
     */
    public static final String TYPE_SHORT =  "et";

    /**
     * The table name to use in our SQLite database.
     */
    public static final String TABLE_NAME = "event_type";
    /**
     * The legacy type name for index.
     */
    public static final String LEGACY_TYPE = "event_type";
    /**
     * The fields in our table that we're querying.<br/>
     *
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_FIRSTNAME = "name_first";
    public static final String FIELD_LASTNAME = "name_last";
    public static final String FIELD_ORDER = "sort_order";

    /**
     * onRow reads these columns by position, so the order name, picture_url, top_filter_ref must
     * stay in step with indexes 0, 1 and 2 there.
     */
    static final RowQuery HYDRATE_QUERY = new RowQuery(
            "SELECT et.name, et.picture_url, et.top_filter_ref FROM " + TABLE_NAME + " AS et"
                    + " WHERE et.serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor cursor) throws SQLException {
            Index index = (Index) obj;
            index.mName        = cursor.getString(0);
            // A null picture_url is passed through as null instead of being read as a string.
            index.mPicture_url = SqliteDB.string(cursor, 1, null);
            index.mTopFilterRef = cursor.getInt(2);
        }
    };

    /**
     * The _id alias on the serial is the row id that cursor consumers look up. The group_name and
     * category name columns only resolve when the query joins event_type_event_type_category_links
     * and event_type_category. GROUP_CONCAT also needs a GROUP BY on the index serial, which both
     * loaders in this class supply.
     */
    public static final Projection PROJECTION_INDEX = new Projection(
            TABLE_NAME + ".serial _id",
            TABLE_NAME + ".name",
            TABLE_NAME + ".name_index",
            TABLE_NAME + ".sort_order",
            TABLE_NAME + ".subtitle",
            TABLE_NAME + ".picture_url",
            TABLE_NAME + ".display_style",
            TABLE_NAME + ".details_display_type",
            "(SELECT COUNT(*) FROM event_event_type_links WHERE event_type=event_type.serial) 'event_type.event_count'",
            "event_type_event_type_category_links.group_name",
            "GROUP_CONCAT(event_type_category.name, ', ') event_type_category__name");

    private int mTopFilterRef;

    public Index(long serial) {
        super(serial, TABLE_NAME);
    }

    @Override public String getTableName() {
        return TABLE_NAME;
    }

    @Override public String getCategoryTableName() {
        return "event_type_category";
    }

    @Override
    public String getType() {
        // Returns the legacy name "event_type", not TYPE.
        return LEGACY_TYPE;
    }

    @Override
    public String getTypeShort() {
        return TYPE_SHORT;
    }

    @Override
    public boolean hasDetailDisplayTypeCol() {
        return true;
    }

    public String getAddress() {
        return getString("address");
    }

    public static void launchIndexDetailsDialogFragment(long indexSerial) {
        Index index = new Index(indexSerial);
        index.openDetails();
    }

    /**
     * Posts the event with the given serial to ReplaceInfoUtil
     * @param eventSerial serial of the event
     */
    public static void launchDetailsDialogFragmentFromEventSerial(long eventSerial) {
        Event event = new Event(eventSerial);
        ReplaceInfoUtil.post(event);
    }

    /**
     * Small wrapper to grab details of an index from an event's serial.
     * @param eventSerial serial of the event
     * @return the bundle for the details page
     */
    public static Bundle getIndexDetailBundleFromEventSerial(long eventSerial) {
        final long indexSerial = Event.getIndexSerial(eventSerial);
        final boolean isLaunchingEventDetails = isLaunchingEventDetails(eventSerial, indexSerial);

        Bundle bundle;
        // When this is true the bundle describes the event itself and carries no index serial.
        // Otherwise it describes the index and records which event it was reached from.
        if (isLaunchingEventDetails) {
            bundle = new Bundle();
            // The key is a literal string, so renaming Event's key constant will not change it
            // here.
            bundle.putLong("com.selbero.azimov.model.Event.KEY_SERIAL", eventSerial);
        } else {
            bundle = getIndexDetailBundle(indexSerial);
            bundle.putLong(KEY_EVENT_SERIAL_COME_FROM, eventSerial);
        }

        return bundle;
    }

    public static Bundle getIndexDetailBundle(long indexSerial) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_SERIAL, indexSerial);
        return bundle;
    }

    /**
     *
     * @return /index
     */
    @Override
    public String getNavPath() {
        return "/index";
    }

    public static void launchDetailsPageFromIndexSerial(long indexSerial) {
        launchIndexDetailsDialogFragment(indexSerial);
    }

    @Override
    protected String parseSplitMatch(String url, Map<String, String> options,
            String match, final String tag, final String type, final String name,
            boolean encoded)
    {
        // Placeholders of type "event" are filled from the earliest event in this index. When
        // there is no event, the placeholder is left to the superclass.
        if( type.equals("event") )
        {
            // get the first event in the index
            long eventSerial = firstEventSerial();
            if( eventSerial > 0 )
            {
                Event event = new Event(eventSerial);
                String value = event.getString(name);
                String prefix = null;
                if( options != null ) {
                    prefix = options.get( tag );
                    if( !TextUtils.isEmpty(prefix)) {
                        // replaceAll treats prefix as a regular expression, so characters such as
                        // . or + in the option value act as regex operators.
                        value = value.replaceAll(prefix, "");
                    }
                }
                if( encoded )
                {
                    try
                    {
                        // UTF-8 is always available in Java, so the catch should not trigger. If
                        // it did, the value would be substituted unencoded.
                        value = URLEncoder.encode(value, "UTF-8");
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        Log.e(TAG, "parseMatch", e);
                    }
                }
                // Replaces every occurrence of the matched placeholder text, not only the first.
                return url.replace(match, value);
            }
        }

        return super.parseSplitMatch(url, options, match, tag, type, name, encoded);
    }

    @Override
    public String getGroupMeMessage(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_groupme_msg", this);
    }

    @Override
    protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    /**
     * If the index has no events attached to it, returns 0. If it has one or multiple events, returns the number of events in the index
     *
     * @return the number of events attached to the index
     */
    public int eventCount() {
        // The count comes back as a double and is truncated to int. It is 0 when there is no row.
        return db_double("SELECT COUNT(*) FROM event_event_type_links WHERE event_type=" + serial(), 0.0).intValue();
    }

    /**
     * Returns either the next upcoming event in this index if there is one, or the first event in this index if there isn't any upcoming events,
     * or -1 if no event is associated with this index
     * @return the serial of the event, or -1
     */
    public int nextOrFirstEvent() {
        int value = -1;
        // upcoming events come first, otherwise the earliest event attached is picked
        try {
            // time_diff is now minus the start time, in seconds, and future is 1 for events that
            // have not started. Sorting future first and then time_diff descending picks the
            // soonest upcoming event. For example, with now at 1000 and starts at 1100 and 1500,
            // the diffs are -100 and -500 and -100 wins. With only past starts at 200 and 800, the
            // diffs are 800 and 200 and the earliest event, 800, wins.
            String select = "SELECT DISTINCT link.event AS _id, (STRFTIME('%s','now') - STRFTIME('%s', event.time_start)) AS time_diff, " +
                    " ((STRFTIME('%s','now') - STRFTIME('%s', event.time_start)) < 0) AS future " +
                    " FROM event_event_type_links AS link " +
                    " JOIN event ON link.event = event.serial WHERE link.event_type = ?1 " +
                    " ORDER BY future DESC, time_diff DESC LIMIT 1";
            Cursor c = Database.getDB().query(select, new String[] {String.valueOf(serial())});
            if (c != null) {
                if (c.getCount() == 1 && c.moveToFirst()) {
                    value = c.getInt(0);
                }
                c.close();
            }
        } catch (Throwable t) {
            Log.e("Index.nextOrFirstEvent()", t.toString());
        }

        return value;

    }

    public long firstEventSerial()
    {
        // Events that name this index directly in event.event_type are tried first. A result of 0
        // or -1 means none was found, and the earliest linked event is used instead.
        long value = db_double("SELECT serial FROM event WHERE event_type=" + serial(), -1.0).intValue();
        if( value == 0 || value == -1 ) {
            value = db_double("SELECT DISTINCT event.serial FROM event JOIN event_event_type_links AS link " +
                    "ON link.event = event.serial WHERE link.event_type = " + serial() + " " +
                    "ORDER BY event.time_start ASC LIMIT 1", -1.0).intValue();
        }
        return value;
    }

    /**
     * ORDER BY 1 sorts by the first selected column. An empty string is treated like a missing
     * value and triggers the link-table lookup.
     */
    public String eventTimeStartFirst() {
        // See if there is an event direct attached
        String value = db_string("SELECT time_start FROM event WHERE event_type=" + serial() + " ORDER BY 1 ASC", null);
        // If not, try looking in the event_event_type_links.
        if (TextUtils.isEmpty(value)) {
            value = db_string("SELECT DISTINCT event.time_start FROM event " +
                    "JOIN event_event_type_links AS link ON link.event = event.serial " +
                    "WHERE link.event_type = " + serial() + " ORDER BY 1 ASC LIMIT 1", null);
        }
        return value;
    }

    public String eventTimeStopFirst() {
        // This is the smallest time_stop, which need not belong to the event whose start
        // eventTimeStartFirst returns.
        String value = db_string("SELECT time_stop FROM event WHERE event_type=" + serial() + " ORDER BY 1 ASC", null);
        // If not, try looking in the event_event_type_links.
        if (TextUtils.isEmpty(value)) {
            value = db_string("SELECT DISTINCT event.time_stop FROM event " +
                    "JOIN event_event_type_links AS link ON link.event = event.serial " +
                    "WHERE link.event_type = " + serial() + " ORDER BY 1 ASC LIMIT 1", null);
        }
        return value;
    }

    /**
     * Gets the custom event time display field value of the first event occurence in the list
     *
     * @return the custom time display field, first occurence
     */
    public String event_timedisplay() {
        // Only events attached directly through event.event_type are considered. The link table is
        // not consulted.
        return db_string("SELECT time_display FROM event WHERE event_type=" + serial() + " " +
                "ORDER BY time_start ASC", null);
    }

    public int event_type_category_ref()
    {
        return getInt("event_type_category_ref", 0);
    }

    /**
     * Gets a cursor with the categories where this index is set
     *
     * @return a Cursor with the different categories
     */
    @Override
    @Deprecated
    public Cursor categories() {
        Cursor cursor = null;
        try {
            // The caller must close the returned cursor, which is null when the query throws.
            String query = "SELECT DISTINCT event_type_category as _id FROM event_type_event_type_category_links where event_type = ?1";
            SqliteDB db = Database.getDB();
            cursor = db.query( query, new String[] { String.valueOf(serial())} );
        } catch( Throwable t ) {
            Log.e( "Index.categories()", t.toString() );
        }
        return cursor;
    }

    /**
     * Related content is not provided for indexes.
     *
     * @return always null
     */
    @Override
    public String related() {
        return null;
    }

    /**
     * Related content is not provided for indexes.
     *
     * @return always null
     */
    @Override
    public Cursor relatedCursor() {
        return null;
    }

    /**
     * Retrieves all similar indexes to the one that this Index is attached to. The similarity is defined by returning
     * all indexes in the same categories.
     *
     * @return a cursor containing the indexes that has links to the same category that this index is attached to (max 3)
     */
    public Cursor similar() {
        Cursor cursor = null;
        try {
            // ?1 appears twice and is bound once to this index's serial. There is no DISTINCT, so
            // an index sharing two categories with this one can take two of the three rows.
            // random() gives a different set on each call.
            String query = "SELECT links.event_type FROM event_type_event_type_category_links AS links " +
                    "JOIN event_type AS evtp " +
                    "WHERE links.event_type = evtp.serial " +
                    "AND links.event_type != ?1 " +
                    "AND links.event_type_category IN (SELECT DISTINCT event_type_category FROM event_type_event_type_category_links WHERE event_type = ?1) " +
                    "ORDER BY random() LIMIT 3";
            SqliteDB db = Database.getDB();
            cursor = db.query( query, new String[] { String.valueOf(serial())} );
        } catch( Throwable t ) {
            Log.e( "Index.similar()", t.toString() );
        }
        return cursor;
    }

    public int top_filter_ref()
    {
        // mTopFilterRef is only filled in by HYDRATE_QUERY, so the index must be hydrated before
        // the field is read.
        hydrate();
        return mTopFilterRef;
    }

    public String hashtag()
    {
        return getString("hashtag", "");
    }

    /**
     * Returns this index's venueRef value
     *
     * @return this index' venueRef
     */
    public int venueRef() {
        return getInt("venue_ref", -1);
    }

    /**
     * Tries to retrieve this index's venue_ref or if none is set, the venue shared by all the events of this index,
     * if they all use the same venue
     *
     * @return the venue serial, or -1
     */
    public int venue() {
        int venue = getInt("venue_ref", -1);
        if (venue == -1) { // then look if the events use only 1 venue, then grab that venue instead
            // This only happens when the index has no venue_ref of its own. COUNT(DISTINCT venue)
            // ignores NULL venues, and the single shared venue is used only when every directly
            // attached event with a venue uses the same one.
            int numVenues = Database.getDB().getInt("event", "count(distinct venue)", "event_type= ?1", new String[]{String.valueOf(mSerial)}, com.selbero.azimov.model.Index.TABLE_NAME, null, null, 0);
            if (numVenues == 1) {
                venue = Database.getDB().getInt("event", "venue", "event_type = ?", new String[]{String.valueOf(mSerial)}, null, null, null, -1);
            }
        }
        return venue;
    }


    public boolean isEventFavorite(Context activityContext) {
        boolean favorite_event = false;
        // if the index is a global favorite, just use that as truth
        if (!isFavorite()) {
            Cursor cursor_events = events();
            while (cursor_events.moveToNext()) {
                if (EventFavorites.isEventFavorite(cursor_events.getInt(0))) {
                    favorite_event = true;
                    break;
                }
            }
            cursor_events.close();
        } else {
            favorite_event = true;
        }
        return favorite_event;
    }

    public void addAllEventsFavorite(Context activityContext) {
        Cursor cursor_events = events();
        while (cursor_events.moveToNext()) {
            EventFavorites.addEvent(activityContext, cursor_events.getInt(0), 1,
                    1, null);
        }
        cursor_events.close();
    }

    public void removeAllEventsFavorites(Context activityContext) {
        Cursor cursor_events = events();
        while (cursor_events.moveToNext()) {
            IndexFavorites.deactivateIndex(activityContext, this);
            EventFavorites.deactivateEvent(activityContext, cursor_events.getInt(0));
        }
        cursor_events.close();
    }

    @Override
    public boolean isFavorite() {
        return IndexFavorites.isFavorite(Controller.getContext(), mSerial);
    }
    @Override
    public void setFavorite(Context activityContext) {
        IndexFavorites.addIndex(activityContext, this);
    }
    @Override
    public void removeFavorite(Context activityContext) {
        IndexFavorites.deactivateIndex(activityContext, this);
    }
    @Override
    public int moveToNextStatus(Context context, int seen_id) {
        return IndexFavorites.moveToNextStatus(context, this, seen_id);
    }
    public static SqlCursorLoader favorites(Context context)
    {
        return IndexFavorites.getIndexesCursorLoader(context);
    }

    @Override
    public String picture_big_url() {
        return getString("picture_big_url");
    }

    /**
     * @return the email, or null if the table has no email column
     */
    public String email_link() {
        // The column check comes first, so databases without an email column return null instead
        // of querying a missing column.
        if (false == SqliteDB.fieldExists(Database.getDB(),
                com.selbero.azimov.model.Index.TABLE_NAME, "email")) {
            return null;
        }
        return getString("email");
    }

    /**
     * @return the contact email, or null if the table has no contact_email column
     */
    public String contact_email_link() {
        // The same column check is made for contact_email, so its absence gives null.
        if (false == SqliteDB.fieldExists(Database.getDB(),
                com.selbero.azimov.model.Index.TABLE_NAME, "contact_email")) {
            return null;
        }
        return getString("contact_email");
    }

    public String phone() {
        return getString("phone", "");
    }

    /**
     * Returns this index parent's serial. If this index is not attached to a parent event_type,
     * this method will return -1
     *
     * @return index parent's serial
     */
    @Override
    public int parentRef() {
        // Returns -1 when no row in event_type_event_type_links names this index as a child.
        return db_int(
                "SELECT event_type_parent "+
                        "from event_type_event_type_links "+
                        "WHERE event_type_child = " + serial(), -1);
    }


    /**
     * Returns a cursor with all the indexes in this event category (type_category). Returns
     * the list of indexes ordered by index_order, index_name and event names
     *
     * @param event_category_serials a list of serial to event categories in the database
     * @param max_records            max number of records returned, only values greater then 0 will include a limit. Useful to match a number in a group title
     * @return a cursor with indexes of the current category, ordered by name
     */
    public static Cursor event_types(String event_category_serials, int max_records) {
        Cursor cursor = null;
        try {
            // event_category_serials is pasted inside IN ( ), so it must be a comma-separated list
            // such as "3,7". A max_records of zero or less adds no LIMIT, while 5 adds " LIMIT 5".
            String query =
                    "SELECT ec.event_type AS _id, ec.event_category " +
                            "FROM event_categories_types_link ec " +
                            "JOIN event_type e ON e.serial=ec.event_type " +
                            "WHERE ec.event_category in ( " + event_category_serials + " ) " +
                            " ORDER BY e.name_index, e.name COLLATE NOCASE" +
                            (max_records > 0 ? " LIMIT " + max_records : "");
            cursor = Database.getDB().query(query);
        } catch (Throwable t) {
            Log.e("Index.eventTypes(event_category_serials)", t.toString());
        }
        return cursor;
    }

    /**
     * Returns a cursor with all the indexes in this event category (type_category). Returns
     * the list of indexes ordered by index_order, index_name and event names
     *
     * @param event_category_serials a list of serial to event categories in the database
     * @return a cursor with indexes of the current category, ordered by name
     */
    public static Cursor event_types(String event_category_serials) {
        return event_types(event_category_serials, 0);
    }


    /**
     * Returns a cursor with all the indexes in this event category (type_category). Returns
     * the list of indexes ordered by index_order, index_name and event names. If the event
     * category serial is -1, we will fetch ALL indexes from the database
     *
     * @param event_category_serial an SQLite serial to an event category in the database
     * @param top_filter_serial     the serial to pull the top filter out of. If -1, will pull none
     * @return a cursor with indexes of the current category, ordered by name
     */
    public static Cursor event_types(int event_category_serial, int top_filter_serial) {
        Cursor cursor = null;
        try {
            // "1" is an always-true condition, so the WHERE clause stays valid when no top filter
            // is given.
            String top_filter_query = "1";
            if (top_filter_serial != -1) {
                top_filter_query = "top_filter_ref=" + top_filter_serial;
            }
            // The two branches return different columns: the all-indexes query returns only _id,
            // while the category query also returns event_category.
            cursor = (event_category_serial == -1) ?
                    Database.getDB().query("SELECT serial AS _id FROM " + com.selbero.azimov.model.Index.TABLE_NAME + " WHERE " + top_filter_query + " ORDER BY name_index, name COLLATE NOCASE", null)
                    :
                    Database.getDB().query("SELECT ec.event_type AS _id, ec.event_category " +
                            "FROM event_categories_types_link ec " +
                            "JOIN " + com.selbero.azimov.model.Index.TABLE_NAME + " e ON e.serial=ec.event_type " +
                            "WHERE ec.event_category = " + event_category_serial + " AND " + top_filter_query + " " +
                            "ORDER BY e.name_index, e.name COLLATE NOCASE");

        } catch (Throwable t) {
            Log.e("Index.eventTypes(event_Category_serial, topfilter_serial)", t.toString());
        }
        return cursor;
    }


    /**
     * Retrieves the number of events that are occuring in this index at a certain datetime.<br/>
     * A few rules apply:
     * <ol>
     * <li>If startDatetime is null, then all events are counted</li>
     * <li>If endDateTime is null, then the events counted are those with time_start > startDatetime or running at startDatetime</li>
     * <li>If both values are not null, all events between startDatetime and endDateTime are counted</li>
     * </ol>
     *
     * @param startDatetime starting to search for events
     * @param endDateTime   ending to search for events
     * @return the number of events in the current index at a certain datetime
     */
    public final int numEvents(Date startDatetime, Date endDateTime) {
        int count = 0;
        try {
            // check if we have any event attached directly to this index
            String timings = "";
            // With both dates, an event is counted when its start or its stop falls inside the
            // inclusive range. An event that starts before the range and ends after it matches
            // neither test. With only a start date, the event must start after it or be running at
            // it. With no start date, no time filter is applied.
            if (startDatetime != null) {
                if (endDateTime != null) {
                    timings = TextUtils.concat("(",
                            "event.time_start", " between '", SqliteDB.datetime(startDatetime), "' and '", SqliteDB.datetime(endDateTime),
                            "' or ", "event.time_stop", " between '", SqliteDB.datetime(startDatetime),
                            "' and '", SqliteDB.datetime(endDateTime), "'", ")").toString();
                } else {
                    timings = TextUtils.concat("(", "event.time_start", " > '", SqliteDB.datetime(startDatetime),
                            "' or '", SqliteDB.datetime(startDatetime), "' between event.time_start and event.time_stop)").toString();
                }
            }
            // Events attached directly through event.event_type are counted first. The link table
            // is only consulted when that count is zero, so the two sources are never added
            // together.
            String query = TextUtils.concat(
                    "SELECT COUNT(serial) ",
                    " FROM event ",
                    " WHERE event_type = ?1 ",
                    timings.length() > 0 ? " AND " : "",
                    timings,
                    " ORDER BY ", "time_start").toString();
            Cursor eventsTableCursor = Database.getDB().query(query, new String[]{Integer.toString(serial())});
            // check if we have any event attached directly to this index
            if (eventsTableCursor != null) {
                if (eventsTableCursor.getCount() == 1 && eventsTableCursor.moveToFirst()) {
                    count = eventsTableCursor.getInt(0);
                }
                eventsTableCursor.close();
            }

            // A negative or zero direct count falls through to the linked events. Any failure
            // leaves the result at 0.
            if (count <= 0) {
                // otherwise count the events linked through event_event_type_links
                query = TextUtils.concat(
                        "SELECT COUNT(distinct links.event) " +
                                "FROM event_event_type_links as links " +
                                "JOIN event ON links.event = event.serial " +
                                " WHERE links.event_type = ?1",
                        timings.length() > 0 ? " AND " : "",
                        timings,
                        " ORDER BY event.time_start").toString();
                Cursor c = Database.getDB().query(query, new String[]{Integer.toString(serial())});
                if (c != null) {
                    if (c.getCount() == 1 && c.moveToFirst()) {
                        count= c.getInt(0);
                    }
                    c.close();
                }
            }

        } catch (Throwable t) {
            Log.e("Index.events()", t.toString());
        }
        return count;
    }

    public final SqlCursorLoader eventsCursorLoader(Context context)
    {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + Event.getProjectionEvents().columnsSql() + " FROM " + "event");
        sqlQuery.sqlAppend(" JOIN event_event_type_links ON event_event_type_links.event = event.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");
        // When category colours are on, the category join is an inner join, so events without a
        // category that has a non-empty background_color drop out of the schedule. GROUP BY
        // event.serial keeps one row per event when several categories match.
        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        if (showCatColorInSchedule && SqliteDB.fieldExists(Database.getDB(), "event_category", "background_color")) {
            sqlQuery.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial" +
                    " JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''");
        }
        // This is the only placeholder, bound below to this index's serial. Only linked events are
        // listed here, not those attached through event.event_type.
        sqlQuery.sqlAppend(" WHERE event_event_type_links.event_type = ?");
        sqlQuery.sqlAppend(" GROUP BY event.serial");
        sqlQuery.sqlAppend(" ORDER BY " + "event.time_start");
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));
        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * Retrieves a cursor with the events that are occuring in this index at a certain datetime.<br/>
     * <p/>
     * A few rules apply:  <ol>  <li>If startDatetime is null, then all
     * events are returned</li>  <li>If endDateTime is null, then the events returned are those with
     * time_start > startDatetime or running at startDatetime</li>  <li>If both values are not null, all events between
     * startDatetime and endDateTime are returned</li>  </ol>
     *
     * @param startDatetime starting to search for events
     * @param endDateTime   ending to search for events
     * @return a cursor with all the events found for the given startDatetime and endDateTime
     */
    public final Cursor events(Date startDatetime, Date endDateTime) {
        Cursor c = null;
        try {
            // check if we have any event attached directly to this index
            String timings = "";
            if (startDatetime != null) {
                if (endDateTime != null) {
                    timings = TextUtils.concat("(",
                            "event.time_start", " BETWEEN '", SqliteDB.datetime(startDatetime), "' AND '", SqliteDB.datetime(endDateTime),
                            "' OR ", "event.time_stop", " BETWEEN '", SqliteDB.datetime(startDatetime),
                            "' AND '", SqliteDB.datetime(endDateTime), "'", ")").toString();
                } else {
                    timings = TextUtils.concat("(", "event.time_start", " > '", SqliteDB.datetime(startDatetime),
                            "' OR '", SqliteDB.datetime(startDatetime), "' BETWEEN event.time_start AND event.time_stop)").toString();
                }
            }
            String query = TextUtils.concat(
                    "SELECT serial, ",
                    " time_start",
                    " FROM event",
                    " WHERE event_type = ?1 ",
                    timings.length() > 0 ? " AND " : "",
                    timings,
                    " ORDER BY ", "time_start").toString();
            // Column 0 is the event serial in both queries, which is what callers read with
            // getInt(0). The direct query names it serial while the fallback names it _id, so read
            // it by position. The returned cursor, or null after an error, belongs to the caller
            // to close.
            c = Database.getDB().query(query, new String[]{Integer.toString(serial())});
            // check if we have any event attached directly to this index
            if (c == null || c.getCount() <= 0) {
                // otherwise look up the events linked through event_event_type_links
                query = TextUtils.concat(
                        "SELECT links.event AS _id, event.time_start " +
                                "FROM event_event_type_links AS links " +
                                "JOIN event ON links.event = event.serial " +
                                " WHERE links.event_type = ?1",
                        timings.length() > 0 ? " AND " : "",
                        timings,
                        " ORDER BY event.time_start").toString();
                c = Database.getDB().query(query, new String[]{Integer.toString(serial())});
            }
        } catch (Throwable t) {
            Log.e("Index.events()", t.toString());
        }
        // don't close cursor!
        return c;
    }

    /**
     * Gets the events for the current index
     *
     * @return returns the events for the index
     */
    public final Cursor events() {
        return events(null, null);
    }

    public static Projection getProjectionIndex() {
        return PROJECTION_INDEX;
    }

    /**
     * Builds the index list for a category. With -1 every index is listed and its categories are
     * only joined in for the projection. Otherwise the list keeps indexes linked to the category
     * or, when includeSubCategories is set, to descendants up to CONFIG_index_categories_levels
     * deep.
     */
    public static SqlCursorLoader indexesCursorLoader(Context context, long eventTypeCategory,
            int topFilter, boolean includeSubCategories, String... sortBy){
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + getProjectionIndex().columnsSql() + " FROM " + TABLE_NAME);
        if (eventTypeCategory == -1) {
            sqlQuery.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
            sqlQuery.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        } else {
            // Only when eventTypeCategory is specified a filter will be applied.
            // Subcategories, up to the configured number of levels, are only included when includeSubCategories is set
            sqlQuery.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=?");

            final int categoryLevel;
            if (includeSubCategories) {
                categoryLevel = Settings.getInt("CONFIG_index_categories_levels", 1);
            } else {
                categoryLevel = 0;
            }

            // Each level joins the children of the level above. With categoryLevel 2,
            // event_type_category_0 holds the children of the chosen category and
            // event_type_category_1 holds their children, so an index linked at any of the three
            // depths matches.
            for (int levelIndex = 0; levelIndex < categoryLevel; levelIndex++) {
                sqlQuery.sqlAppend(" LEFT JOIN event_type_category AS event_type_category_" + levelIndex + " ON event_type_category_" + levelIndex + ".parent_ref=");
                if (levelIndex == 0) {
                    sqlQuery.sqlAppend("event_type_category.serial");
                } else {
                    sqlQuery.sqlAppend("event_type_category_" + (levelIndex - 1) + ".serial");
                }
            }

            sqlQuery.sqlAppend(" JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type" +
                    " AND (event_type_event_type_category_links.event_type_category=event_type_category.serial");

            for (int levelIndex = 0; levelIndex < categoryLevel; levelIndex++) {
                sqlQuery.sqlAppend(" OR event_type_event_type_category_links.event_type_category=event_type_category_" + levelIndex + ".serial");
            }

            sqlQuery.sqlAppend(")");

            // The category argument is added after the joins but before the optional top filter
            // argument. That matches the order of the two ? placeholders in the SQL, so the
            // argument order must follow any reordering of the appends.
            sqlQuery.sqlArgsAppend(String.valueOf(eventTypeCategory));
        }

        // WHERE 1 is always true, so the optional AND clauses below can be appended without
        // checking whether a WHERE exists yet.
        sqlQuery.sqlAppend(" WHERE 1");

        if (topFilter != -1) {
            sqlQuery.sqlAppend(" AND event_type.top_filter_ref = ?");
            sqlQuery.sqlArgsAppend(String.valueOf(topFilter));
        }
        // The projection uses GROUP_CONCAT over category names, so grouping by index serial is
        // what collapses one row per linked category into a single row per index.
        sqlQuery.sqlAppend(" GROUP BY event_type.serial");

        String order = ArrayUtil.buildString(" ORDER BY", " event_type.", ",", "", sortBy);

        sqlQuery.sqlAppend(order);
        return new SqlCursorLoader(context, sqlQuery);
    }



    /**
     * Retrieves all the categories at this level. This means the parents that doesn't have any parent of their own.
     *
     * @return all the top level categories in this database.
     */
    public static Cursor allCategories() {
        return allCategories(-1);
    }

    /**
     * Retrieves all the categories of a parent
     *
     * @param parentSerial the parent to pull the sub-categories from
     * @return all sub-categories from a parent_serial
     */
    public static Cursor allCategories(int parentSerial) {
        return allCategories(parentSerial, null);
    }

    /**
     * Retrieves all the categories of a parent
     *
     * @param parentSerial   the parent to pull the sub-categories from
     * @param whereSQLClause optional String to append to the SQL Query statement
     * @return all sub-categories from a parent_serial
     */
    public static Cursor allCategories(int parentSerial, String whereSQLClause) {
        Cursor cursor = null;
        try {
            final String section;
            // The section column is only selected when the schema has it, so callers must not
            // assume it is present.
            if (SqliteDB.fieldExists(Database.getDB(),
                    "event_type_category", "section")) {
                section = ", cat.section AS section";
            } else {
                section = "";
            }
            // The LEFT JOIN keeps categories with no linked index, and they report num_events as
            // 0. num_events counts linked indexes, not events.
            String query =
                    "SELECT cat.serial AS _id, count(links.event_type) AS num_events, cat.name, cat.picture_url"
                            + section
                            + " FROM event_type_category AS cat"
                            + " LEFT JOIN event_type_event_type_category_links AS links"
                            + " ON cat.serial = links.event_type_category";

            // -1 selects top-level categories, meaning only parent_ref = 0. A NULL parent_ref is
            // not matched here, unlike allCategoriesExceptSponsors.
            if (parentSerial == -1) {
                query = query + " WHERE cat.parent_ref = 0";
            } else {
                query = query + " WHERE cat.parent_ref = " + parentSerial;
            }

            // whereSQLClause is appended as raw SQL after AND. It must be a complete predicate
            // that can use the cat and links aliases.
            if (false == TextUtils.isEmpty(whereSQLClause)) {
                query = query + " AND " + whereSQLClause;
            }

            query = query
                    + " GROUP BY cat.serial"
                    + " ORDER BY cat.sort_order ASC, cat.name ASC";
            SqliteDB db = Database.getDB();
            cursor = db.query(query);
        } catch (Throwable t) {
            Log.e("Index.categories()", t.toString());
        }

        return cursor;
    }

    /**
     * Retrieves all the categories except sponsors.
     *
     * @return all the categories in this database, except the sponsor one
     */
    public static Cursor allCategoriesExceptSponsors() {
        return allCategoriesExceptSponsors(null);
    }

    /**
     * Retrieves all the categories except sponsors.
     *
     * @param whereSQLClause optional String to append to the SQL Query statement
     * @return all the categories in this database, except the sponsor one
     */
    public static Cursor allCategoriesExceptSponsors(String whereSQLClause) {
        Cursor cursor = null;
        try {
            final String section;
            if (SqliteDB.fieldExists(Database.getDB(),
                    "event_type_category", "section")) {
                section = ", cat.section AS section";
            } else {
                section = "";
            }
            String query = TextUtils.concat(
                    "SELECT cat.serial as _id, count(links.event_type) as num_events, cat.name, cat.picture_url",
                    section,
                    " FROM event_type_category as cat",
                    " LEFT JOIN event_type_event_type_category_links as links ON cat.serial = links.event_type_category",
                    " WHERE cat.name != 'Sponsors' AND (cat.parent_ref IS NULL OR cat.parent_ref = 0)",
                    TextUtils.isEmpty(whereSQLClause) ? "" : TextUtils.concat(" AND ",whereSQLClause),
                    " GROUP BY cat.serial",
                    " ORDER BY cat.sort_order ASC, cat.name ASC").toString();
            SqliteDB db = Database.getDB();
            cursor = db.query(query);
        } catch (Throwable t) {
            Log.e("Index.categories()", t.toString());
        }

        return cursor;
    }

    /**
     * Fetches the number of indexes that are in this model
     *
     * @return the number of rows in the index table. Will return 0 if the table is empty or cannot be read
     */
    public static int numEventTypes() {
        int result = 0;
        try {
            String query = "SELECT count(serial) FROM " + TABLE_NAME;
            Cursor c = Database.getDB().query(query);
            if (c != null) {
                // Returns 0 when the table is empty or the query fails.
                if (c.getCount() > 0 && c.moveToFirst()) {
                    result = c.getInt(0);
                }
                c.close();
            }
        } catch (Throwable t) {
            Log.e("Index.numEventTypes()", t.toString());
        }
        return result;
    }

    /**
     * Check if current index is a speaker/teacher/course. If no range is given,
     * categories whose name contains "Speaker" are used.
     *
     * @param speakerCatRange: range of serials that correspond to unique
     *                         speaker categories
     */
    public boolean isSpeaker(String speakerCatRange) {
        boolean isSpeaker = false;
        String query =
                "SELECT count(DISTINCT et.serial) " +
                        "FROM event_type AS et " +
                        "JOIN event_type_event_type_category_links AS links " +
                        "JOIN event_type_category as cat " +
                        "WHERE et.serial = links.event_type " +
                        "AND links.event_type_category = cat.serial " +
                        "AND et.serial = " + serial();
        // speakerCatRange is pasted straight after IN, so it must carry its own parentheses, for
        // example "(12,15)". A null or empty range falls back to a LIKE on the name, which SQLite
        // matches case-insensitively for ASCII.
        if (TextUtils.isEmpty(speakerCatRange)) {
            query = query + " AND cat.name LIKE '%Speaker%'";
        } else {
            query = query + " AND cat.serial IN " + speakerCatRange;
        }

        try {
            Cursor c = Database.getDB().query(query);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst() && c.getInt(0) > 0) {
                    isSpeaker = true;
                    c.close();
                }
            }
        } catch (Throwable t) {
            Log.e("Index.isSpeaker()", t.toString());
        }

        return isSpeaker;
    }

    /**
     * Get index type name, based on first category name, with the
     * trailing 's' removed. Returns an empty string if nothing is found
     * or the query throws an exception
     *
     * @return type name based on categories the index is attached to
     */
    public String getTypeName() {
        // There is no ORDER BY, so with several categories the one used is whichever SQLite
        // returns first.
        String query =
                "SELECT DISTINCT cat.name " +
                        "FROM event_type AS et " +
                        "JOIN event_type_event_type_category_links AS links " +
                        "JOIN event_type_category as cat " +
                        "WHERE et.serial = links.event_type " +
                        "AND links.event_type_category = cat.serial " +
                        "AND et.serial = " + serial();
        String typeName = "";
        try {
            Cursor c = Database.getDB().query(query);
            if (c != null && c.getCount() > 0) {
                // get first category name
                if (c.moveToFirst()) {
                    typeName = c.getString(0);
                    c.close();
                }
            }
        } catch (Throwable t) {
            Log.e("Index.getTypeName()", t.toString());
        }
        // Strips one trailing s, so "Speakers" becomes "Speaker". A name that is just "s" has its
        // s at position 0 and is kept.
        if (!TextUtils.isEmpty(typeName) && typeName.endsWith("s")) {
            int sIndex = typeName.lastIndexOf("s");
            if (sIndex > 0) {
                typeName = typeName.substring(0, sIndex);
            }
        }
        return typeName;
    }

    /**
     * Get index's original serial from index's serial.
     *
     * @param serial of index to find original serial for
     * @return the original serial (hash) if any
     * @deprecated If the index serial exceeds an int, then this code will fail
     */
    @Deprecated public static String getOriginalSerialFromSerial(int serial) {
        String query = "SELECT original_serial " +
                "FROM " + com.selbero.azimov.model.Index.TABLE_NAME + " " +
                "WHERE serial = '" + serial + "'";
        return db_ascii(query, null);
    }

    public static String getOriginalSerialFromSerial(long serial) {
        String query = "SELECT original_serial " +
                "FROM " + com.selbero.azimov.model.Index.TABLE_NAME + " " +
                "WHERE serial = '" + serial + "'";
        return db_ascii(query, null);
    }

    /**
     * Given an original serial, get the SQLite serial.
     *
     * @param originalSerial of Index to get information on
     * @return the long of the SQLite serial if any
     */
    public static long getSerial_from_originalSerial(String originalSerial) {
        final Long serial = getSerial_from_originalSerial(TABLE_NAME,originalSerial);
        // A missing original serial maps to -1.
        return serial == null ? -1 : serial;
    }

    /**
     * @param context context
     * @return a cursor loader to iterate over index children
     */
    public SqlCursorLoader indexChildrenCursorLoader(Context context) {
        final SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + getProjectionIndex().columnsSql() + " FROM " + TABLE_NAME);
        // Only indexes linked as children of this one are listed. The category joins are what the
        // projection's group_name and category name columns need.
        sqlQuery.sqlAppend(" JOIN event_type_event_type_links ON event_type.serial=event_type_event_type_links.event_type_child");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        sqlQuery.sqlAppend(" WHERE event_type_event_type_links.event_type_parent = ? ");
        sqlQuery.sqlAppend(" GROUP BY event_type.serial");
        // Children are ordered by category, then group name, then the index's own sort order and
        // names.
        sqlQuery.sqlAppend(" ORDER BY event_type_category.sort_order, event_type_event_type_category_links.group_name, " +
                "event_type_category.name, event_type.sort_order, event_type.name_index COLLATE NOCASE, event_type.name COLLATE NOCASE");
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));
        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * Provides unique list of group names for sorting index list.
     *
     * @param context context
     * @return an array of unique group names or null
     */
    public static String[] groupNames(Context context) {
        try {
            String groupM = Settings.getString("SEMANTICS_search_index_header_M", "");
            // Rows without a group_name are all grouped together under one NULL group and labelled
            // with the SEMANTICS_search_index_header_M text. Returns null when there are no rows
            // or the query fails.
            String query = "SELECT IFNULL(etetcl.group_name,'"+groupM+"') "+
                    "FROM event_type et "+
                    "LEFT JOIN event_type_event_type_category_links etetcl "+
                    "ON etetcl.event_type = et.serial "+
                    "LEFT JOIN event_type_category etc "+
                    "ON etc.serial = etetcl.event_type_category "+
                    "GROUP BY etetcl.group_name "+
                    "ORDER BY etc.sort_order, etetcl.group_name";
            Cursor cursor = Database.getDB(context).query(query, null);
            if( cursor != null && cursor.getCount() > 0 ) {
                String[] names = new String[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    names[index++] = cursor.getString(0);
                }
                return names;
            }
        } catch (Throwable t) {
            Log.e("Index.groupNames()",t.toString());
        }
        return null;
    }

    /**
     * Get the Film Status Board URL for an index
     *
     * @return String filmStatusBoard's URL if any...
     */
    public String filmStatusBoardUrl() {
        return getString("film_status_board_url");
    }

    /**
     * Returns this index's entity role if any. If none, returns null
     *
     * @return entity's role or null if no role exists
     */
    public String getRole() {
        String role = null;
        // If the index has several linked entities, whichever row SQLite returns first is used.
        String query = "SELECT entity.name FROM event_event_type_links links JOIN entity ON entity.serial=links.entity_ref WHERE links.event_type = " + serial();
        try {
            Cursor c = Database.getDB().query(query);
            if (c != null) {
                if (c.moveToFirst())
                    role = c.getString(0);
                c.close();
            }
        } catch (Throwable t) {
            Log.e("Index", "getRole", t);
        }
        return role;
    }

    /**
     * Returns {@code true} if the index's display_style is 1. If this function returns true,
     * the index should appear highlighted
     */
    public boolean isHighlighted() {
        // The -1 default means an index with no row, or no display_style of 1, is not highlighted.
        return (1 == db_int("SELECT display_style from " + TABLE_NAME + " WHERE serial = " + serial(), -1));
    }

    /**
     * LIKE makes this lookup case-insensitive for ASCII, and % or _ in secret_word act as
     * wildcards. isSecretWordValid, by contrast, compares exactly. Returns null when nothing
     * matches or the query fails.
     */
    public static Long getSerialBySecretWord (Context ctx, String secret_word) {
        Long serial = null;
        String query = "SELECT serial FROM " + com.selbero.azimov.model.Index.TABLE_NAME
                + " WHERE " + com.selbero.azimov.model.Index.TABLE_NAME + ".secret_word"
                + " LIKE ?1";
        try {
            SqliteDB db = Database.getDB(ctx);
            Cursor c = db.query(query, new String[]{secret_word});
            if (c != null) {
                if (c.moveToFirst())
                    serial = c.getLong(0);
                c.close();
            }
        } catch (Throwable t) {
            Log.e("Index", "getSerialBySecretWord", t);
        }
        return serial;
    }

    public boolean isSecretWordValid(String secret_word) {
        // This is an exact, case-sensitive comparison in which two nulls are equal.
        return TextUtils.equals(getString("secret_word"), secret_word);
    }

    /**
     * Gets the exhibitors for the game
     *
     * @return serial and name of exhibitors that participates in a game
     */
    public static SqlCursorLoader getExhibitorsForIBGameCursorLoader(Context context) {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT et.serial AS _id, et.name FROM " + TABLE_NAME + " et");
        // Only indexes with a non-empty secret word take part.
        sqlQuery.sqlAppend(" WHERE et.secret_word IS NOT NULL AND et.secret_word!=''");
        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * Provides the index with the potential color category, if it is attached to any
     * @return IndexCategory with a background color, or null if there is none
     */
    public IndexCategory getCategoryWithColor(Context context) {
        IndexCategory category = null;
        try {
            String query = "SELECT event_type_category.serial FROM event_type_category " +
                    "JOIN event_type_event_type_category_links ON event_type_category = event_type_category.serial " +
                    "WHERE event_type = ?1 AND event_type_category.background_color IS NOT NULL LIMIT 1";
            SqliteDB db = Database.getDB(context);
            Cursor cursor = db.query(query, new String[]{String.valueOf(serial())});
            // The colour test is only IS NOT NULL, so a category with an empty background_color
            // still qualifies. LIMIT 1 without ORDER BY returns any one matching category.
            if (cursor.moveToFirst()) {
                category = new IndexCategory(cursor.getInt(0));
            }
            cursor.close();
        } catch (Throwable t) {
            Log.e("Index.getCategoryWithColor()", t.toString());
        }
        return category;
    }

    public SqlCursorLoader sponsorsCursorLoader(Context context) {
        final SqlCursorLoader cursorLoader;
        // Returns null when the sponsor link table is absent, so callers must check for null
        // before using the loader.
        if (SqliteDB.tableExists(Database.getDB(context), "sponsor_event_type_links")) {
            final String query = "SELECT DISTINCT link.sponsor as _id, sponsor.title, sponsor.logo_url, sponsor.visit_url " +
                    " FROM sponsor_event_type_links as link" +
                    " JOIN sponsor ON link.sponsor = sponsor.serial " +
                    " WHERE link.event_type = ?1";
            cursorLoader = new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), query, new String[]{String.valueOf(serial())});
        } else {
            cursorLoader = null;
        }
        return cursorLoader;
    }
}
