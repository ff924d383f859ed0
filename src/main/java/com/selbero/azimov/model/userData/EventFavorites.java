/*
 * Keeps a per-profile table of favorite events and ties each favorite to a reminder alarm and an
 * optional entry in the system calendar. Each row is matched by event serial plus the current
 * profile id from Model.getPid(). Its active column is 0 for a dropped favorite and a positive
 * ranking degree otherwise, and two flags record whether the current state has been synchronised
 * with each of two targets. Adding a favorite inserts or updates the row, then applies the stored
 * default reminder and, for local changes only, the stored default calendar. Deactivating cancels
 * the alarm and calendar entry before zeroing the row. Calendar inserts and removals and bulk
 * reminder changes run in AsyncTasks, with optional progress dialogs and completion listeners.
 */
package com.selbero.azimov.model.userData;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.RankingFavorite;
import com.selbero.azimov.services.AlarmReceiver;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Notifications;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * All state is static. Every query and update goes through getDb() and filters on Model.getPid(),
 * so switching profile changes which rows every method sees.
 */
public class EventFavorites extends UserDataBase {

    private static final String TAG = EventFavorites.class.getSimpleName();

    /**
     * The column names are shared by CREATE_TABLE, the ALTER statements and every query below. In
     * the queries, active >= 1 means "is a favorite", and values above 1 are the ranking degrees
     * set by moveToNextStatus. calendar_event_id and reminder use 0 to mean "none".
     */
    public static final String COL_ACTIVE = "active";
    public static final String COL_CALENDAR_EVENT_ID = "calendar_event_id";
    public static final String COL_CALENDAR_ID = "calendar_id";
    public static final String COL_ID = "_id";
    public static final String COL_PID = "pid";
    public static final String COL_REMINDER = "reminder";
    public static final String COL_SERIAL = "serial";
    public static final String COL_SUBTITLE = "subtitle";
    public static final String COL_SYNCHRONISED = "synchronised";
    public static final String COL_SYNCHRONISED_EXT = "synchronised_ext";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_TITLE = "title";

    /**
     * Table name
     */
    public static final String TABLE_NAME = "EventFavorites";

    /**
     * Create table
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME
            + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_SERIAL + " INTEGER, "
            + COL_PID + " TEXT, "
            + COL_REMINDER + " INTEGER DEFAULT(0), "
            + COL_TITLE + " TEXT, "
            + COL_SUBTITLE + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_CALENDAR_EVENT_ID + " INTEGER DEFAULT(0), "
            + COL_CALENDAR_ID + " INTEGER DEFAULT(0), "
            + COL_ACTIVE + " INTEGER DEFAULT(1), "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0), "
            + COL_SYNCHRONISED_EXT + " INTEGER DEFAULT(0)"
            + " );";

    /**
     * Add synchronized column
     */
    public static final String UPDATE_v4 = "ALTER TABLE "
            + TABLE_NAME
            + " ADD COLUMN "
            + COL_SYNCHRONISED
            + " INTEGER DEFAULT(0)";

    /**
     * Add calendar event ID column
     */
    public static final String UPDATE_v5a = "ALTER TABLE "
            + TABLE_NAME
            + " ADD COLUMN "
            + COL_CALENDAR_EVENT_ID
            + " INTEGER DEFAULT(0)";

    /**
     * Add calendar id column
     */
    public static final String UPDATE_v5b = "ALTER TABLE "
            + TABLE_NAME
            + " ADD COLUMN "
            + COL_CALENDAR_ID
            + " INTEGER DEFAULT(0)";

    /**
     * Add synchroniseExt column
     */
    public static final String UPDATE_v13 = "ALTER TABLE "
            + TABLE_NAME
            + " ADD COLUMN "
            + COL_SYNCHRONISED_EXT
            + " INTEGER DEFAULT(0)";

    /**
     * Fudged time stop increment - in milliseconds
     */
    private static final long FUDGED_TIME_STOP_INCREMENT = 60 * 60 * 1000;

    //region Synchronisation

    /**
     * Get all active events - as an array of their original serials.
     *
     * @return The array of original event serials.
     */
    public static String[] getActiveEventsOriginalSerial() {
        String[] selectionArgs = {Model.getPid()};
        // Only rows of the current profile whose active state is at least 1 are returned; inactive
        // rows (active = 0) are skipped.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND " + COL_ACTIVE + ">=1 ", selectionArgs, null, null, null);
        // The array is sized from the row count, and each slot is filled at the cursor's own
        // position, so slot i holds row i.
        String[] result = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            int serial = cursor.getInt(0);
            // Each stored serial is mapped through Event.getOriginalSerial_from_serial rather than
            // returned as is.
            result[cursor.getPosition()] = Event.getOriginalSerial_from_serial(serial);
        }
        cursor.close();
        return result;
    }

    /**
     * Get a cursor over all favorites of the active profile
     */
    public static Cursor getAllCursor() {
        String[] sel_args = {Model.getPid()};
        // Inactive rows are included as well. The caller owns the returned cursor and must close
        // it.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE, COL_SYNCHRONISED, COL_REMINDER}, COL_PID + " = ?", sel_args, null, null, null);
        return cursor;
    }

    /**
     * Get all serials as strings.
     *
     * @param activeEvents Only get active events.
     * @return List of serials for the events.
     */
    public static ArrayList<String> getEventsSerial(boolean activeEvents) {
        // Without the flag every row of the profile is listed, whatever its active state.
        String q = COL_PID + " = ?";
        if (activeEvents)
            q += " AND " + COL_ACTIVE + ">=1 ";

        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, q, new String[]{Model.getPid()}, null, null, null);
        ArrayList<String> serials = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Reading the INTEGER serial with getString yields its decimal text, so the list can
            // be compared against string serials.
            serials.add(cursor.getString(0));
        }

        cursor.close();
        return serials;
    }

    /**
     * Get all events in favorites
     *
     * @return - an array of all events in favorites of the active profile as events
     */
    public static Event[] getAllEvents() {
        String[] sel_args = {Model.getPid()};
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ?", sel_args, null, null, null);
        // Every row of the profile becomes an Event, whether it is active or not; the array length
        // equals the row count.
        Event[] result = new Event[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            result[i] = new Event(cursor.getInt(0));
            i++;
        }
        cursor.close();
        return result;
    }

    /**
     * Get all active event serials
     */
    public static Long[] getActiveEventSerials() {
        String[] sel_args = {Model.getPid()};
        // This selection is "active <> 0", so it matches any non-zero state, including every
        // ranking degree.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND " + COL_ACTIVE
                + " <> 0", sel_args, null, null, null);
        Long[] result = new Long[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            result[i] = cursor.getLong(0);
            i++;
        }
        cursor.close();
        return result;
    }

    /**
     * Get concatenated active serials as CSV
     */
    public static String getActiveEventsSerialCSV() {
        // UserData builds the comma-separated list from this table's serial, pid and active
        // columns. checkTimeConflict embeds that list in an IN clause.
        return UserData.getActiveSerialCSV(TABLE_NAME, COL_SERIAL, COL_PID, COL_ACTIVE);
    }

    /**
     * Return true if a event is a favorite
     *
     * @param eventSerial the event serial number
     * @return true of false
     */
    public static boolean isFavorite(long eventSerial) {
        // A favorite is any row of this profile whose active state is 1 or higher. The result is
        // true as soon as one such row exists.
        String selection = COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1";
        String[] sel_args = {Long.toString(eventSerial), Model.getPid()};
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, selection, sel_args, null, null, null);
        boolean isFav = cursor.moveToFirst();
        cursor.close();
        return isFav;
    }

    /**
     * Return the favorite status of the event, 0 if it is not a favorite
     *
     * @param serial - event serial number
     * @return favorite state
     */
    public static int getFavoriteStatus(long serial) {
        // This returns the stored active value itself, so a ranked favorite reports its degree
        // (for example 2) rather than just 1. When there is no non-zero row, the result is 0.
        String selection = COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " <> 0";
        String[] sel_args = {Long.toString(serial), Model.getPid()};
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_ACTIVE}, selection, sel_args, null, null, null);
        int ret = 0;
        if (cursor.moveToFirst())
            ret = cursor.getInt(0);
        cursor.close();
        return ret;
    }

    //endregion

    //region Get inactive and active serials

    /**
     * Get all inactive events
     *
     * @return - an array of all inactive events of the active profile.
     */
    public static Event[] getInactiveEvents() {
        String[] sel_args = {Model.getPid()};

        // Only rows with active exactly 0 are selected, meaning favorites that were deactivated
        // but not yet deleted.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND " + COL_ACTIVE + "=0", sel_args, null, null, null);

        Event[] result;
        // A null cursor gives an empty array instead of failing.
        if (cursor == null) {
            result = new Event[0];
        } else {
            result = new Event[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext()) {
                result[i] = new com.selbero.azimov.model.Event(cursor.getInt(0));
                i++;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Get all active events.
     *
     * @return - an array of all active events of the active profile.
     */
    public static Event[] getActiveEvents() {
        String[] sel_args = {Model.getPid()};

        // Same loop as getInactiveEvents, with the selection flipped to active >= 1.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND " + COL_ACTIVE + ">=1", sel_args, null, null, null);
        Event[] result;
        if (cursor == null) {
            result = new Event[0];
        } else {
            result = new Event[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext()) {
                result[i] = new com.selbero.azimov.model.Event(cursor.getInt(0));
                i++;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Get all active events that have been added to a calendar
     *
     * @return - an array of all active events of the active profile with a calendar event.
     */
    public static Event[] getActiveEventsAddedToCalendar() {
        String[] sel_args = {Model.getPid()};

        // A calendar entry exists when calendar_event_id is positive. updateCalendarAndEventId
        // writes it after an insert and resets it to 0 after a removal.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_ACTIVE + ">=1 AND " + COL_CALENDAR_EVENT_ID + " > 0", sel_args, null, null, null);
        Event[] result;
        if (cursor == null) {
            result = new Event[0];
        } else {
            result = new Event[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext()) {
                result[i] = new com.selbero.azimov.model.Event(cursor.getInt(0));
                i++;
            }
            cursor.close();
        }

        return result;
    }

    //endregion

    /**
     * Return true if an Event Favorite exists in DB
     *
     * @param eventSerial the Event serial number
     * @return true of false
     */
    public static boolean isEventFavorite(long eventSerial) {
        String selection = COL_SERIAL + " = ? AND " + COL_PID + " = ?" + " AND " + COL_ACTIVE + " >= 1";
        String[] sel_args = {Long.toString(eventSerial), Model.getPid()};
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, selection, sel_args, null, null, null);
        boolean isFav = cursor.moveToFirst();
        cursor.close();
        return isFav;
    }

    /**
     * Return the active state of the events from the table, or null if not found
     *
     * @param eventSerial the Event serial number
     * @return the active state of the event or null if not found
     */
    public static Integer getEventActiveState(long eventSerial) {
        // The active filter is left out on purpose, so a deactivated row (0) is told apart from a
        // missing row (null). addEvent relies on this to choose between update and insert.
        String selection = COL_SERIAL + " = ? AND " + COL_PID + " = ?";
        String[] sel_args = {Long.toString(eventSerial), Model.getPid()};
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_ACTIVE}, selection, sel_args, null, null, null);
        Integer ret = null;
        if (cursor != null) {
            // With several matching rows, the last one read wins.
            while (cursor.moveToNext()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Return the timestamp and active column from the table.
     *
     * @param eventSerial - The Event if as referred to by serial
     * @return - A Cursor where the first column is the timestamp, the second column is active
     */
    public static Cursor getEventTimestampActive(long eventSerial) {
        String selection = COL_SERIAL + " = ? AND " + COL_PID + " = ?";
        String[] sel_args = {Long.toString(eventSerial), Model.getPid()};
        // The caller owns and must close the cursor. Its column 0 is the timestamp and column 1 is
        // the active state.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_TIMESTAMP, COL_ACTIVE}, selection, sel_args, null, null, null);
        return cursor;
    }

    /**
     * Add from sync only. Note this always sets the value to true
     *
     * @param event
     */
    public static void addEventFromSync(Event event) {
        int serial = event.serial();
        String val = String.valueOf(serial);
        ContentValues values = new ContentValues();
        values.put(COL_SERIAL, val);
        values.put(COL_PID, Model.getPid());
        values.put(COL_ACTIVE, 1);
        // This inserts without checking for an existing row. The synchronised flag keeps its
        // column default of 0.
        getDb().insert(TABLE_NAME, null, values);
    }

    /**
     * Add a specific favorite without any information
     * The active value is left to the column default.
     *
     * @param serial - Event serial
     */
    public static void addEvent(long serial) {
        ContentValues values = new ContentValues();
        values.put(COL_SERIAL, serial);
        values.put(COL_PID, Model.getPid());
        // active is not set, so the insert takes the column default of 1 from CREATE_TABLE. No
        // reminder, push tag or calendar step runs here.
        getDb().insert(TABLE_NAME, null, values);
    }

    /**
     * Used by synchronizing - updates the favorite, or inserts it when it does not exist yet
     *
     * @return whether the row was updated or inserted
     */
    public static boolean updateEventFromSyncMerge(long serial, String value, String dateIso8601) {
        boolean ret = true;
        ContentValues values = new ContentValues();
        values.put(COL_PID, Model.getPid());
        // The incoming ISO-8601 date is parsed and re-rendered as a UTC ISO string, so every
        // stored timestamp has the same form.
        String tstamp = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(dateIso8601));
        values.put(COL_TIMESTAMP, tstamp);
        values.put(COL_ACTIVE, value);
        values.put(COL_SYNCHRONISED, 1);
        // The update is tried first. The row is marked synchronised because this value came from
        // the sync source.
        int updated = getDb().update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{String.valueOf(serial), Model.getPid()});
        ret = (updated > 0);
        // No row was updated, so the same values are inserted with the serial added. The result is
        // true only if insert returns a positive row id.
        if (!ret) {
            // insert
            values.put(COL_SERIAL, serial);
            long rowId = getDb().insert(TABLE_NAME, null, values);
            ret = rowId > 0;
        }
        return ret;
    }

    //region Add

    /**
     * Add a specific favorite - active state always true (1)
     *
     * @param event           - Event
     * @param synchronised
     * @param activityContext - The context of the activity is used for displaying a dialog for adding to the calendar
     */
    public static void addEvent(final Event event, int synchronised, final Context activityContext) {
        // This delegates with active state 1 and no timestamp. The same-named overload below is
        // used for ranked or timestamped adds.
        addEvent(activityContext, event.serial(), synchronised, 1, null);
    }

    /**
     * Add a specific favorite
     *
     * @param activityContext - The context of the activity is used for displaying a dialog for adding to the calendar
     * @param activeState     - Value for the rank of the event, or special value
     */
    public static void addEvent(final Context activityContext, final long serial, int synchronised,
                                int activeState, @Nullable String timestamp) {
        // The flag goes into the synchronised column. Callers that track the second sync target
        // use the next overload with COL_SYNCHRONISED_EXT.
        addEvent(activityContext, serial, synchronised, COL_SYNCHRONISED, activeState, timestamp);
    }

    /**
     * Add or update a specific favorite, using the given column for the synchronised flag
     *
     * @param activityContext
     * @param serial
     * @param synchronised
     * @param colSynchronized
     * @param activeState
     * @param timestamp
     */
    public static void addEvent(final Context activityContext, final long serial, int synchronised, String colSynchronized,
                                int activeState, @Nullable String timestamp) {
        String serialStr = String.valueOf(serial);
        // null means the favorite has never been stored for this profile, which selects the insert
        // branch. A deactivated row (0) is updated in place instead.
        Integer isPreviouslyActiveState = getEventActiveState(serial);

        ContentValues values = new ContentValues();
        values.put(colSynchronized, synchronised);
        values.put(COL_ACTIVE, activeState);

        if (isPreviouslyActiveState == null) {
            // The push tag is added only for a brand-new favorite created locally. Rows arriving
            // from sync (synchronised != 0) skip it.
            if (synchronised == 0) {
                PushServiceAdapter.getInstance().addEventTag(new Event(serial));
            }
            values.put(COL_SERIAL, serialStr);
            values.put(COL_PID, Model.getPid());
            // With no timestamp given, the insert leaves the column to its CURRENT_TIMESTAMP
            // default.
            if (timestamp != null) {
                values.put(COL_TIMESTAMP, timestamp);
            }
            getDb().insert(TABLE_NAME, null, values);
        } else {
            // When a row is updated, its timestamp is always refreshed: the given value, or the
            // current time as a UTC ISO string.
            timestamp = timestamp == null ? DateUtil.getDatetimeAsUtcIsoString(new Date()) : timestamp;
            values.put(COL_TIMESTAMP, timestamp);
            getDb().update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{serialStr, Model.getPid()});
        }

        // Set alarm
        int reminder = EventFavorites.getDefaultReminder();
        // getDefaultReminder returns -1 until a default is saved and 0 after "no reminder" is
        // applied to all events. Only a positive number of minutes schedules an alarm. This runs
        // for synced adds too.
        if (reminder > 0) {
            EventFavorites.setReminder(new Event(serial), reminder);
        }

        // Add to calendar
        if (synchronised == 0) {
            // Calendar insertion only happens for local changes. It needs the stored preference to
            // be true (null means never chosen) and a saved calendar id above 0.
            // setDefaultAddToCalendar(false) removes that id.
            Boolean addToCalendar = getDefaultAddToCalendar();
            int calendarId = getDefaultCalendarId();
            if (addToCalendar != null && addToCalendar && calendarId > 0) {
                Event event = new Event(serial);
                event.timeStart();
                // A single event falls below the default progress threshold of 2, so normally no
                // dialog is shown. The listener is null, so nothing is notified.
                doAddToCalendar(activityContext, calendarId, null, event);
            }
        }
    }

    /**
     * Add the synchronised events that exist locally
     *
     * @param activityContext
     * @param ori_serials
     */
    public static void addEventsFromSync(final Context activityContext, int[] ori_serials) {
        // Serials missing from the local event table are skipped, so no favorite row points at an
        // unknown event.
        for (int ori_serial : ori_serials) {
            if (Event.exists(ori_serial) == false)
                continue;
            com.selbero.azimov.model.Event eve = new com.selbero.azimov.model.Event(ori_serial);
            // Passing 1 as synchronised marks the row as already synced and skips both the push
            // tag and the calendar insert. The default reminder is still applied.
            addEvent(eve, 1, activityContext);
        }
    }

    //endregion

    //region Deactivate

    /**
     * Deactivate an Event Favorite - by setting active to false (0).
     *
     * @param serial the Event serial
     */
    public static void deactivateEvent(final Context context, final int serial) {
        // Wraps the serial in an Event and follows the same path as the Event overload.
        deactivateEvent(context, new com.selbero.azimov.model.Event(serial));
    }

    /**
     * Deactivate an Event Favorite - by setting active to false (0).
     *
     * @param event the Event
     */

    public static void deactivateEvent(final Context context, com.selbero.azimov.model.Event event) {

        // The reminder must be cancelled while the row still holds the title and subtitle used to
        // rebuild its pending intent. Passing true also clears those columns. For an event never
        // added to the calendar, the stored id 0 deletes nothing.
        removeReminder(event, true);
        removeEventFromCalendar(context, null, event);

        ContentValues values = new ContentValues();
        // Both sync flags are reset, so the removal is picked up by getUnSynchronised and
        // getUnSynchronisedExt on the next sync.
        values.put(COL_ACTIVE, "0");
        values.put(COL_SYNCHRONISED, "0");
        values.put(COL_SYNCHRONISED_EXT, "0");
        // The row is kept with active 0 rather than deleted. removeInactiveEventsAndReminder
        // purges such rows later.
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
        getDb().update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{String.valueOf(event.serial()), Model.getPid()});
    }

    /**
     * Deactive all events - and keep reminder alive for re-activation.
     *
     * @param context
     */
    public static void deactiveAllEventsAndKeepAlarm(final Context context) {
        // Only active and timestamp change. Reminder columns, alarms, calendar ids and sync flags
        // stay as they were, so re-activating a row finds its reminder data intact.
        ContentValues values = new ContentValues();
        values.put(COL_ACTIVE, "0");
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
        getDb().update(TABLE_NAME, values, COL_PID + " = ?", new String[]{Model.getPid()});
    }

    /**
     * Move to next status and updated database
     *
     * @param context      the context
     * @param event        the event
     * @param currentState - the current favorite status
     * @return the new status
     */
    public static int moveToNextStatus(final Context context, Event event, final int currentState) {
        // The state cycles modulo the maximum favorite degree. With a maximum of 3, state 0
        // becomes 1 (addEvent), 1 becomes 2 (updateStatus) and 2 wraps to 0 (deactivateEvent).
        int maxStatus = RankingFavorite.getMaxFavoriteDegree();

        int newStatus = (currentState + 1) % maxStatus;
        if (newStatus == 0) {
            deactivateEvent(context, event);
        } else if (newStatus == 1) {
            // Entering state 1 goes through the full add path, so the push tag, default reminder
            // and default calendar apply. Higher ranks only rewrite the state.
            addEvent(event, 0, context);
        } else {
            updateStatus(event, newStatus);
        }
        return newStatus;
    }

    /**
     * Update the status directly
     *
     * @param event
     * @param newStatus
     */
    public static void updateStatus(com.selbero.azimov.model.Event event, int newStatus) {

        // Only the active value and timestamp are written. Sync flags, reminders and calendar
        // entries are untouched, and nothing is inserted if the row is missing.
        ContentValues values = new ContentValues();
        values.put(COL_ACTIVE, newStatus);
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
        getDb().update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{String.valueOf(event.serial()), Model.getPid()});
    }

    //endregion

    //region Delete

    /**
     * Remove all events and reminders
     */
    public static void removeAllEvents() {
        // A null keep-list removes every reminder and every row of the current profile.
        removeAllEvents(null);
    }

    /**
     * Remove all events and reminders
     *
     * @param doNotDeleteList serials to keep
     */
    public static void removeAllEvents(@Nullable ArrayList<String> doNotDeleteList) {

        // remove reminders
        if (Settings.getBoolean("CONFIG_enable_reminders", false)) {

            // Alarms are cancelled only when the reminders setting is enabled. Otherwise the rows
            // are still deleted below, without touching AlarmManager.
            Cursor favorites = getAllCursor();
            while (favorites.moveToNext()) {
                long serial = favorites.getLong(favorites.getColumnIndex(EventFavorites.COL_SERIAL));
                // Kept serials are compared as strings, so the list must hold plain decimal
                // serials such as "1042".
                if (doNotDeleteList != null && doNotDeleteList.contains(String.valueOf(serial))) {
                    // Ignore deletion
                    continue;
                }

                int reminderTime = favorites.getInt(favorites.getColumnIndex(EventFavorites.COL_REMINDER));
                if (reminderTime > 0) {
                    // false is passed because the row is about to be deleted, so clearing its
                    // reminder columns first would be wasted work.
                    removeReminder(serial, false);
                }
            }

            favorites.close();
        }

        // remove favorites
        removeAllEventsFromDb(doNotDeleteList);

    }

    /**
     * Deletes the current profile's rows, except serials in the keep-list. A null or empty list
     * deletes every row of the profile.
     */
    private static void removeAllEventsFromDb(@Nullable ArrayList<String> doNotDeleteList) {
        // remove favorites
        String selection = COL_PID + " = ?";
        String[] selectionArgs = {Model.getPid()};

        if (doNotDeleteList != null) {
            int size = doNotDeleteList.size();
            if (size > 0) {
                // One placeholder is added per kept serial, so the values are bound rather than
                // written into the SQL.
                selection += " AND " + EventFavorites.COL_SERIAL + " NOT IN (" + SqliteDB.makePlaceholders(size) + ")";
                // The pid stays first so the arguments line up with the placeholders. For a
                // keep-list of ["12", "15"], the arguments become {pid, "12", "15"}.
                selectionArgs = ArrayUtil.combineStringArrays(selectionArgs, doNotDeleteList.toArray(new String[doNotDeleteList.size()]));
            }
        }

        getDb().delete(TABLE_NAME, selection, selectionArgs);
    }

    //endregion

    //region Helper Queries

    public static SqlCursorLoader getEventsOrderByDateCursorLoader(final Context context) {
        // Only serials with a non-zero active state are passed. Ordering by date is done by the
        // Event query.
        Long[] serials = EventFavorites.getActiveEventSerials();
        return Event.getEventsFromSerialsOrderByDateCursorLoader(context, serials);
    }

    /**
     * Get a cursor for event favorites for a specific type
     *
     * @param context
     * @param types
     */
    public static SqlCursorLoader getEventsOrderForTypeByDateCursorLoader(final Context context, String[] types) {
        // Same serial set as above, further narrowed by the event types given.
        Long[] serials = getActiveEventSerials();
        return Event.getEventsFromSerialsAndTypeOrderByDateCursorLoader(context, serials, types);
    }

    /**
     * Here the caller supplies the serial list as CSV along with category filters, so this table
     * is not read at all.
     */
    public static SqlCursorLoader getEventsOrderByDateCursorLoader(final Context context, String serials_csv, String[] filteredCategories) {
        return Event.getEventsFromSerialsOrderByDateCursorLoader(context, serials_csv, filteredCategories);
    }

    //endregion


    public static int getActiveEventsCount(Context context) {
        String serial = COL_SERIAL;
        String[] selection_arg = {Model.getPid()};
        // The context is not used. The count covers rows with active 1 or higher for the current
        // profile.
        Cursor cursor = getDb().query(EventFavorites.TABLE_NAME, new String[]{serial}, COL_PID + " = ? AND " + COL_ACTIVE + ">=1 ", selection_arg, null, null, null);
        int ret = cursor.getCount();
        cursor.close();
        return ret;
    }

    /**
     * get intersect of local favorites with range
     * @param c
     * @param range
     */
    public static HashSet<Integer> getAllIntersectSerials(Context c, String range) {
        // get local serials for range
        HashSet<Integer> local_all = new HashSet<>();
        // An empty or null range returns an empty set without a query. The range text is placed
        // inside the IN clause as written, so it must be a comma-separated list of serials.
        if (!TextUtils.isEmpty(range)) {
            String selection = COL_PID + " = ? AND " + COL_SERIAL + " IN (" + range + ")";
            String[] selectionArgs = {Model.getPid()};
            Cursor cur = getDb(c).query(TABLE_NAME, new String[]{COL_SERIAL}, selection, selectionArgs, null, null, null);
            // The do/while reads the first row that moveToFirst already positioned, then
            // continues. Serials are collected into a set, so duplicates collapse.
            if (cur != null && cur.moveToFirst()) {
                do {
                    int serial = cur.getInt(0);
                    local_all.add(serial);
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return local_all;
    }

    /**
     * Activate the intersect events
     *
     * @param range
     */
    public static void activateIntersectEvents(Context c, String range) {
        if (!TextUtils.isEmpty(range)) {
            // Every row of the profile whose serial is in the range becomes active 1 with a fresh
            // timestamp. Rows not yet stored are not created here; addNewEvents does that.
            String selection = COL_PID + " = ? AND " + COL_SERIAL + " IN (" + range + ")";
            ContentValues values = new ContentValues();
            values.put(COL_ACTIVE, "1");
            values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
            getDb().update(TABLE_NAME, values, selection, new String[]{Model.getPid()});
        }
    }

    /**
     * Add new active events
     *
     * @param c
     * @param serials
     */
    public static void addNewEvents(Context c, HashSet<Integer> serials) {

        // One active row is inserted per serial, with no existence check. No reminder, calendar or
        // push step runs.
        for (Integer serial : serials) {
            ContentValues values = new ContentValues();
            values.put(COL_SERIAL, serial);
            values.put(COL_PID, Model.getPid());
            values.put(COL_ACTIVE, 1);
            getDb().insert(TABLE_NAME, null, values);
            // The shared sync progress dialog in UserData, when present, advances by one per
            // inserted serial.
            if (UserData.progressDialogSync != null) {
                UserData.progressDialogSync.incrementProgressBy(1);
            }
        }
    }

    /**
     * Remove inactive events from db
     *
     * @param context
     */
    public static void removeInactiveEventsAndReminder(Context context) {

        // remove reminders
        if (Settings.getBoolean("CONFIG_enable_reminders", false)) {
            // Alarms for inactive rows are cancelled before the delete, because removeReminder
            // needs each row's stored title and subtitle.
            com.selbero.azimov.model.Event[] itm_arr = EventFavorites.getInactiveEvents();
            for (final com.selbero.azimov.model.Event itm : itm_arr) {
                removeReminder(itm, true);
            }
        }

        // Only rows with active 0 are removed. Active and ranked favorites stay.
        getDb().delete(TABLE_NAME, COL_PID + " = ? AND " + COL_ACTIVE + "=0", new String[]{Model.getPid()});
    }


    //#########################################
    // Reminders and Alarms
    //#########################################
    //region Reminders and Alarms

    public static void reminderUpdate(Event event, int minutesPriorEvent) {
        ContentValues values = new ContentValues();
        values.put(COL_REMINDER, String.valueOf(minutesPriorEvent));
        // Passing 0 minutes clears the stored title and subtitle to empty strings. Any other value
        // stores the event name and its start, formatted in the festival time zone, for use when
        // the alarm is cancelled.
        String title = minutesPriorEvent == 0 ? "" : event.name();
        values.put(COL_TITLE, title);
        String subtitle = minutesPriorEvent == 0 ? "" : DateUtil.getCustomDatetimeFormat(DateUtil.getFestivalTimeZone()).format(event.timeStart());
        values.put(COL_SUBTITLE, subtitle);
        getDb().update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{String.valueOf(event.serial()), Model.getPid()});
    }

    /**
     * Set the reminder number of minutes prior
     *
     * @param event             Event to set the reminder for.
     * @param minutesPriorEvent Minutes before the event start at which the alarm goes off.
     * @return Whether the reminder was successfully set.
     */
    public static boolean setReminder(Event event, int minutesPriorEvent) {
        boolean ret = true;
        // Remove existing reminder
        if (event != null) {
            // Any previous alarm is cancelled and its columns cleared first. This happens even
            // when the new reminder is rejected, so a call with 0 minutes just removes the
            // reminder.
            removeReminder(event, true);

            // The method returns false for a null event, a non-positive number of minutes, or an
            // event without a start time.
            if (minutesPriorEvent > 0 && event.timeStart() != null) {

                long timeStartMillis = event.timeStart().getTime();
                // The long literal keeps the product in long arithmetic. For a start of 18:00 and
                // 15 minutes, the interval is 900,000 ms and the alarm is set for 17:45.
                long alarmInterval = minutesPriorEvent * 60000L;
                long alarm_time = timeStartMillis - alarmInterval;

                // The row is written before the alarm is set, so the stored minutes, title and
                // subtitle describe the alarm just added.
                reminderUpdate(event, minutesPriorEvent);
                addAlarm(event, alarm_time);

            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Add reminder on start
     *
     * @param event    - event
     * @param interval - interval in minutes
     * @return yes if the alarm was added.
     */

    public static boolean addReminderOnFreshStart(Context context, Event event, int interval) {
        boolean ret = true;

        // The row is not rewritten here. It re-registers an alarm from reminder minutes already
        // stored, for example 30 minutes giving 1,800,000 ms before the start.
        if (event != null && interval > 0 && event.timeStart() != null) {
            long timeStartMillis = event.timeStart().getTime();
            // Unlike setReminder, this multiplication is done in int before being widened to long.
            long alarmInterval = 60 * 1000 * interval;
            long alarm_time = timeStartMillis - alarmInterval;
            addAlarm(event, alarm_time);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Add alarm
     * <p>
     * The event name is used for the notification title and the event dateTime for the notification subtitle.
     *
     * @param eve
     * @param time
     */
    public static void addAlarm(Event eve, long time) {
        // The title and subtitle come from the event itself: its name and getDateTimeFormatted().
        addAlarm(eve.serial(), eve.name(), eve.getDateTimeFormatted(), time);
    }

    /**
     * Add alarm
     *
     * @param serial    Bookmark identifier.
     * @param title
     * @param subtitle
     * @param alarmTime Time of alarm (in system time).
     */
    public static void addAlarm(int serial, String title, String subtitle, long alarmTime) {

        // The system service is fetched from the application context held by Controller, not from
        // a caller's context.
        AlarmManager am = (AlarmManager) Controller.getContext().getSystemService(Activity.ALARM_SERVICE);
        PendingIntent pendingIntent = Notifications.preparePendingIntent(serial, title, subtitle, AlarmReceiver.class);

        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device when the
        // alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    /**
     * Remove reminder as per event serial
     *
     * @param serial
     */
    public static void removeReminder(long serial, boolean reminderSet) {
        // Loads the Event for the serial and cancels through the Event overload.
        Event event = new Event(serial);
        removeReminder(event, reminderSet);
    }

    /**
     * Remove reminder from alarm Manager.
     *
     * @param eve
     */
    public static void removeReminder(Event eve, boolean reminderSet) {
        String sel = COL_SERIAL + " = ? AND " + COL_PID + " = ?";
        String[] selArgs = {String.valueOf(eve.serial()), Model.getPid()};
        // The stored title and subtitle are read back because removeAlarm passes them to
        // Notifications.preparePendingIntent, the same builder addAlarm uses, to produce the
        // intent to cancel.
        Cursor cursor = getDb().query(EventFavorites.TABLE_NAME, new String[]{COL_TITLE, COL_SUBTITLE}, sel, selArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                removeAlarm(eve.serial(), cursor.getString(0), cursor.getString(1));
                // When reminderSet is true, the row's reminder is reset to 0 and its title and
                // subtitle are emptied. Callers that delete the row right away pass false.
                if (reminderSet) {
                    reminderUpdate(eve, 0);
                }
            }
            cursor.close();
        }
    }

    /**
     * Get the currently set reminder for a event
     *
     * @param eventSerial
     */
    public static int getReminder(Context context, int eventSerial) {

        int reminder = 0;
        String sel = COL_SERIAL + " = ? AND " + COL_PID + " = ?";
        String[] selArgs = {String.valueOf(eventSerial), Model.getPid()};
        // The query is capped at one row. The result is 0 when the favorite is missing or has no
        // reminder.
        Cursor cursor = getDb(context).query(EventFavorites.TABLE_NAME, new String[]{COL_REMINDER}, sel, selArgs, null, null, null, "1");
        if (cursor != null) {
            if (cursor.moveToNext()) {
                reminder = cursor.getInt(0);
            }
            cursor.close();
        }

        return reminder;
    }

    public static void removeAlarm(int serial, String title, String subtitle) {
        // Cancelling only works if this pending intent is built from the same serial, title and
        // subtitle that addAlarm used.
        AlarmManager am = (AlarmManager) Controller.getContext().getSystemService(Activity.ALARM_SERVICE);
        PendingIntent pendingIntent = Notifications.preparePendingIntent(serial, title, subtitle, AlarmReceiver.class);
        am.cancel(pendingIntent);
    }

    public static void addRemindersOnFreshStart(Context context) {
        // Only active rows with a non-zero reminder are selected, so their alarms can be
        // registered again, for example after a restart.
        Cursor cursor = getDb().query(EventFavorites.TABLE_NAME, new String[]{COL_SERIAL, COL_REMINDER}, COL_PID + " = ? AND " + COL_REMINDER + "!=0 AND " + COL_ACTIVE + ">=1", new String[]{Model.getPid()}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int serial = cursor.getInt(0);
                Event event = new Event(serial);
                // Serials no longer in the event table are skipped, since their start time cannot
                // be read.
                if (Event.exists(serial)) {
                    EventFavorites.addReminderOnFreshStart(context, event, cursor.getInt(1));
                }
            }
            cursor.close();
        }
        // The database handle is closed once the alarms are registered.
        getDb().close();
    }

    /**
     * Called on the UI thread from onPostExecute once setReminderToAllActiveEvents has finished.
     */
    public interface OnRemindersSetListener {
        void onRemindersSet();
    }

    public static void setReminderToAllActiveEvents(final Context context, final int reminder, final OnRemindersSetListener onCompleteListener) {
        // The dialog ignores the search key and cannot be cancelled, so it stays up until the
        // background loop ends.
        final ProgressDialog dialog = new ProgressDialog(context) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        dialog.setTitle(R.string.applying_to_all);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Events are loaded on the calling thread, so the dialog maximum matches the number of
        // items passed to the task.
        final Event[] events = getActiveEvents();
        dialog.setMax(events.length);
        dialog.show();

        // Alarms and row updates run in doInBackground. Each publishProgress advances the dialog
        // by one on the UI thread.
        new AsyncTask<Event, Void, Void>() {
            @Override
            protected Void doInBackground(final Event... events) {
                for (final Event eve : events) {
                    if (reminder > 0) {
                        setReminder(eve, reminder);
                    } else {
                        removeReminder(eve, true);
                    }
                    // Progress is published once per event, whether it was set or skipped, so the
                    // bar reaches its maximum.
                    publishProgress();
                }
                // The new value is saved as the default only after the loop. A value of 0 or below
                // stops addEvent from adding reminders to new favorites.
                setDefaultReminder(context, reminder);
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                dialog.incrementProgressBy(1);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is dismissed before the listener runs, so the listener can safely
                // show new UI.
                dialog.dismiss();
                if (onCompleteListener != null) {
                    onCompleteListener.onRemindersSet();
                }
            }
        }.execute(events);
    }

    /**
     * This key holds the reminder minutes applied to each newly added favorite.
     */
    private static final String PREF_DEFAULT_REMINDER = "pref_default_reminder";

    /**
     * The context is not used. The value goes into the Prefs singleton.
     */
    private static void setDefaultReminder(Context context, int reminder) {
        Prefs prefs = Prefs.getInstance();
        prefs.put(PREF_DEFAULT_REMINDER, reminder);
    }

    public static int getDefaultReminder() {
        Prefs prefs = Prefs.getInstance();
        // The result is -1 when the default has never been saved, which addEvent treats as "no
        // reminder".
        return prefs.get(PREF_DEFAULT_REMINDER, -1);
    }
    // ############################################
    //  ADD TO CALENDER
    // ############################################

    //region Add and remove to and from calendar
    public interface OnEventsAddedToCalendarListener {
        /**
         * Called after doAddToCalendar has processed every given event.
         */
        void onEventsAddedToCalendar();
    }

    /**
     * Called only when every given calendar entry was actually deleted.
     */
    public interface OnEventsRemovedFromCalendarListener {
        void onEventsRemovedFromCalendar();
    }

    /**
     * Add all active events to calendar
     *
     * @param activityContext
     */
    public static void addAllActiveEventsToCalendar(final Context activityContext, OnEventsAddedToCalendarListener onEventsAddedListener) {
        // All favorites with active 1 or higher are offered, including ones already in a calendar.
        // doAddToCalendar skips those.
        com.selbero.azimov.model.Event[] events = getActiveEvents();
        addEventsToCalendar(activityContext, onEventsAddedListener, events);
    }

    /**
     * Add the event to calendar
     *
     * @param activityContext
     * @param onEventsAddedListener
     * @param events
     */
    public static void addEventsToCalendar(final Context activityContext,
                                           final OnEventsAddedToCalendarListener onEventsAddedListener,
                                           final Event... events) {
        // The calendar list comes from the activity's resolver because the picker dialog below
        // must attach to an Activity.
        final ContentResolver cr = activityContext.getContentResolver();

        String[] proj = new String[]{getCalendarIdColumn(), getCalendarDisplayNameColumn()};
        // Each calendar row gives its id in column 0 and its display name in column 1, using the
        // column names chosen for this API level.
        Cursor calCursor = cr.query(getCalendarContentURI(), proj, null, null, null);
        if (calCursor.moveToFirst()) {
            final int[] calIds = new int[calCursor.getCount()];
            String[] calNames = new String[calCursor.getCount()];
            // The id and name arrays are filled in parallel, so the position picked in the dialog
            // indexes straight into calIds.
            for (int i = 0; i < calNames.length; i++) {
                calIds[i] = calCursor.getInt(0);
                calNames[i] = calCursor.getString(1);
                calCursor.moveToNext();
            }

            //show dialog for calendar selection
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activityContext);
            builder.setTitle(R.string.select_calendar);
            // No item is preselected (-1). Picking one starts the insert immediately; there is no
            // separate confirm button.
            builder.setSingleChoiceItems(calNames, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    int selectedCalendar = calIds[pos];
                    // A single event added through the picker leaves the saved default alone. Only
                    // a bulk add remembers the calendar for future automatic adds.
                    if (events.length > 1) {
                        // only set the default if mass adding
                        setDefaultCalendarId(selectedCalendar);
                    }
                    doAddToCalendar(activityContext, selectedCalendar, onEventsAddedListener, events);
                    dialog.cancel();
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        } else {
            // With no calendars the method only logs, so neither the listener nor the insert runs.
            Log.e(TAG, "No calendars in system, this should not happen under normal operation, be sure to install Google Play and open your Calendar app");
        }

        calCursor.close();
    }

    // CALENDAR COMPAT

    public static Uri getCalendarContentURI() {
        Uri uri;
        // API 14 and up use CalendarContract. API 8 to 13 use the com.android.calendar authority,
        // and older versions use the calendar authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uri = CalendarContract.Calendars.CONTENT_URI;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            uri = Uri.parse("content://com.android.calendar/calendars");
        } else {
            uri = Uri.parse("content://calendar/calendars");
        }
        return uri;
    }

    public static String getCalendarDisplayNameColumn() {
        String column;
        // Before API 14, the calendar display name column is called displayname.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            column = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
        } else {
            column = "displayname";
        }
        return column;
    }

    public static String getCalendarIdColumn() {
        String column;
        // Before API 14, the calendar id column is the literal _id.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            column = CalendarContract.Calendars._ID;
        } else {
            column = "_id";
        }
        return column;
    }

    /**
     * Insert the events into the given calendar
     *
     * @param activityContext
     * @param calendarId
     * @param onEventsAddedListener
     * @param events
     */
    private static void doAddToCalendar(final Context activityContext,
                                        final int calendarId,
                                        final OnEventsAddedToCalendarListener onEventsAddedListener,
                                        final Event... events) {
        // The inserts use the application context's resolver. activityContext is needed only for
        // the optional progress dialog.
        final ContentResolver cr = Controller.getContext().getContentResolver();

        // SHOW DIALOG
        int showProgressOnXOrMoreEvents = Settings.getInt("CONFIG_add_calender_nb_events_show_progress", 2);
        ProgressDialog dialog = null;
        // A dialog is shown only for at least the configured number of events (default 2), and
        // only when the context is an Activity that can host a window.
        if (events.length >= showProgressOnXOrMoreEvents && activityContext instanceof Activity) {
            dialog = new ProgressDialog(activityContext) {
                @Override
                public boolean onSearchRequested() {
                    return false;
                }
            };
        }
        if (dialog != null) {
            dialog.setTitle(R.string.applying_to_all);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(events.length);
            dialog.show();
        }
        final ProgressDialog progressDialog = dialog;

        // ADD DATA
        new AsyncTask<Event, Void, Void>() {
            @Override
            protected Void doInBackground(final Event... events) {
                for (com.selbero.azimov.model.Event eve : events) {
                    // Events missing from the local table are skipped but still count as progress.
                    if (!eve.exist()) {
                        publishProgress();
                        continue;
                    }

                    // Events that already have a stored calendar event id are skipped, so adding
                    // the same favorites again does not create duplicate entries.
                    if (isAddedToCalendar(eve)) {
                        continue; // event exist - continue
                    }

                    // CONTENT VALUES
                    ContentValues cv = new ContentValues();
                    cv.put("calendar_id", calendarId);
                    cv.put("title", eve.name());

                    String desc = eve.description();
                    if (TextUtils.isEmpty(desc)) {
                        desc = "";
                    }
                    // The description is the configured INFO_event_name text, then a blank line,
                    // then the event description. Html.fromHtml turns it into plain text so no
                    // markup ends up in the calendar.
                    desc = Settings.getString("INFO_event_name","") + "\n\n" + desc;
                    desc = Html.fromHtml(desc).toString();
                    cv.put("description", desc);

                    // START
                    if (eve.timeStart() != null) {
                        // The start and the festival time zone id are sent together, and only when
                        // the event has a start.
                        cv.put("dtstart", eve.timeStart().getTime());
                        cv.put("eventTimezone", DateUtil.getFestivalTimeZone().getID());
                    }

                    // STOP
                    Date timeStop = eve.timeStop();
                    // A missing stop falls back to start plus FUDGED_TIME_STOP_INCREMENT, which is
                    // 3,600,000 ms, or one hour. With neither time known, the event is inserted
                    // without dtend and an error is logged.
                    if (timeStop != null) {
                        cv.put("dtend", timeStop.getTime());
                    } else if (eve.timeStart() != null) {
                        cv.put("dtend", eve.timeStart().getTime() + FUDGED_TIME_STOP_INCREMENT);
                    } else {
                        Log.e(TAG, "The event " + eve.name() + " has no time start nor time stop");
                    }

                    // CALENDAR
                    Uri uri = getCalendarEventContentUri();
                    Uri eventInsertUri = cr.insert(uri, cv);
                    if (eventInsertUri != null) {
                        // The new calendar event id is the last path segment of the returned URI,
                        // for example 57 in ".../events/57". It is stored together with the
                        // calendar id, which is what isAddedToCalendar and removeEventFromCalendar
                        // read later.
                        long calendarEventId = Long.parseLong(eventInsertUri.getLastPathSegment());
                        if (calendarEventId > 0) {
                            updateCalendarAndEventId(eve, calendarId, calendarEventId);
                        }
                    }

                    publishProgress();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                if (progressDialog != null) {
                    progressDialog.incrementProgressBy(1);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                // The listener runs after the loop even if some inserts failed or were skipped.
                if (onEventsAddedListener != null) {
                    onEventsAddedListener.onEventsAddedToCalendar();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute(events);
    }

    // CALENDAR COMPAT

    @SuppressLint("NewApi")
    public static Uri getCalendarEventContentUri() {
        Uri eventContentUri;
        // The thresholds 14 and 8 are the same API levels used in getCalendarContentURI.
        if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
            eventContentUri = CalendarContract.Events.CONTENT_URI;
        } else if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
            eventContentUri = Uri.parse("content://com.android.calendar/events");
        } else {
            eventContentUri = Uri.parse("content://calendar/events");
        }
        return eventContentUri;
    }

    public static void removeAllActiveEventsFromCalendar(Context context, OnEventsRemovedFromCalendarListener onEventsRemovedFromCalendarListener) {
        // Only active favorites with a positive calendar event id are passed, so each delete
        // targets an entry this class created.
        Event[] events = EventFavorites.getActiveEventsAddedToCalendar();
        removeEventFromCalendar(context, onEventsRemovedFromCalendarListener, events);
    }


    public static void removeEventFromCalendar(final Context context,
                                               final OnEventsRemovedFromCalendarListener onEventsRemovedFromCalendarListener,
                                               final Event... events) {
        // The dialog and AsyncTask are created on the UI thread, so this method can be called from
        // any thread, including from deactivateEvent.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int showProgressOnXOrMoreEvents = Settings.getInt("CONFIG_add_calender_nb_events_show_progress", 2);

                ProgressDialog dialog = null;
                // Uses the same threshold key and default of 2 as doAddToCalendar, but does not
                // check that the context is an Activity.
                if (events.length >= showProgressOnXOrMoreEvents) {
                    dialog = new ProgressDialog(context) {
                        @Override
                        public boolean onSearchRequested() {
                            return false;
                        }
                    };
                }
                if (dialog != null) {
                    dialog.setTitle(R.string.removing_all_from_calendar);
                    dialog.setCancelable(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMax(events.length);
                    dialog.show();
                }
                final ProgressDialog onProgressListener = dialog;

                new AsyncTask<Event, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(final Event... events) {
                        int nbRemoved = 0;
                        ContentResolver cr = context.getContentResolver();
                        Uri eventContentUri = EventFavorites.getCalendarEventContentUri();
                        for (Event eve : events) {
                            long event_id = EventFavorites.getCalendarEventId(eve);
                            // The delete uses the stored id. A favorite never added to a calendar
                            // has id 0, matches nothing, and so counts as not removed.
                            int deleted = cr.delete(eventContentUri, "_id = ?", new String[]{Long.toString(event_id)});
                            // The ids are cleared only when exactly one calendar row was deleted,
                            // so a failed delete leaves the link in place.
                            if (deleted == 1) {
                                nbRemoved++;
                                EventFavorites.updateCalendarAndEventId(eve, 0, 0);
                            }
                            publishProgress();
                        }
                        // The result is true only if every event's entry was removed. For
                        // instance, removing 3 events where one had no entry gives false.
                        return nbRemoved == events.length;
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {
                        if (onProgressListener != null) {
                            onProgressListener.incrementProgressBy(1);
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // The listener is told only on complete success. The dialog is dismissed
                        // in either case.
                        if (aBoolean && onEventsRemovedFromCalendarListener != null) {
                            onEventsRemovedFromCalendarListener.onEventsRemovedFromCalendar();
                        }
                        if (onProgressListener != null) {
                            onProgressListener.dismiss();
                        }
                    }
                }.execute(events);


            }
        });
    }

    public static boolean isAddedToCalendar(Event eve) {
        // A positive stored calendar event id means the favorite has been added. A missing row
        // reads as 0, which counts as not added.
        return getCalendarEventId(eve) > 0;
    }

    public static String getCalendarName(Context context, Event eve) {
        String calendarName = null;
        String sel = COL_SERIAL + " = ? AND " + COL_PID + " = ?";
        String[] selArgs = {String.valueOf(eve.serial()), Model.getPid()};
        // Reads the calendar id stored for this favorite, then asks the calendar provider for its
        // display name. The result is null if there is no row or no matching calendar.
        Cursor cursor = getDb().query(EventFavorites.TABLE_NAME, new String[]{COL_CALENDAR_ID}, sel, selArgs, null, null, null, "1");
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int calendarId = cursor.getInt(0);
                calendarName = getCalendarNameFromId(context, calendarId);
            }
            cursor.close();
        }
        return calendarName;
    }

    public static String getCalendarNameFromId(Context context, int calendarId) {
        String calendarName = null;
        ContentResolver cr = context.getContentResolver();
        String[] proj = new String[]{getCalendarDisplayNameColumn()};
        // Looks up one calendar by its id in the provider, using the column names chosen for this
        // API level.
        Cursor calCursor = cr.query(getCalendarContentURI(), proj, getCalendarIdColumn() + " = ?", new String[]{Integer.toString(calendarId)}, null);
        if (calCursor.moveToFirst()) {
            calendarName = calCursor.getString(0);
        }
        calCursor.close();
        return calendarName;
    }

    public static void openEventInCalendar(Context context, com.selbero.azimov.model.Event eve) {
        long calendarEventId = getCalendarEventId(eve);
        openEventInCalendar(context, calendarEventId, eve.timeStart(), eve.timeStop());
    }

    public static void openEventInCalendar(Context context, long calendarEventId, Date start, Date end) {
        // The view URI is the event content URI with the stored calendar event id appended.
        Uri uri = ContentUris.withAppendedId(getCalendarEventContentUri(), calendarEventId);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(uri);
        // start must not be null. The beginTime and endTime extras tell the calendar app which
        // occurrence to show.
        intent.putExtra("beginTime", start.getTime());
        if (end != null) {
            intent.putExtra("endTime", end.getTime());
        } else {
            // With no stop time, the end is start plus one hour, matching the end written by
            // doAddToCalendar.
            intent.putExtra("endTime", start.getTime() + FUDGED_TIME_STOP_INCREMENT);
        }
        context.startActivity(intent);
    }

    private static long getCalendarEventId(Event eve) {
        // The result is 0 when the favorite has no row for this profile or was never added to a
        // calendar.
        long eventId = 0;

        // check exists in db
        String sel = COL_SERIAL + " = ? AND " + COL_PID + " = ?";
        String[] selArgs = {String.valueOf(eve.serial()), Model.getPid()};
        Cursor cursor = getDb().query(EventFavorites.TABLE_NAME, new String[]{COL_CALENDAR_EVENT_ID}, sel, selArgs, null, null, null, "1");
        if (cursor != null) {
            if (cursor.moveToNext()) {
                eventId = cursor.getLong(0);
            }
            cursor.close();
        }

        return eventId;
    }

    private static void updateCalendarAndEventId(Event eve, int calendarId, long calendarEventId) {
        ContentValues values = new ContentValues();
        values.put(COL_CALENDAR_ID, calendarId);
        values.put(COL_CALENDAR_EVENT_ID, calendarEventId);

        // The literal column names "serial" and "pid" are the same as COL_SERIAL and COL_PID.
        // Passing 0 and 0 unlinks the favorite from its calendar entry.
        getDb().update(TABLE_NAME, values, "serial = ? AND pid = ?", new String[]{Integer.toString(eve.serial()), Model.getPid()});
    }

    // default calendar id

    private static final String PREF_DEFAULT_CALENDAR_ID = "pref_default_calendar_id";

    public static void setDefaultAddToCalendar(Context context, boolean defaultAddToCalendar) {
        Prefs prefs = Prefs.getInstance();
        prefs.put(PREF_DEFAULT_ADD_TO_CALENDAR, defaultAddToCalendar);
        // Turning automatic adding off also forgets the chosen calendar, so turning it back on
        // needs a new pick in addEventsToCalendar before addEvent will insert anything.
        if (!defaultAddToCalendar) {
            prefs.remove(PREF_DEFAULT_CALENDAR_ID);
        }
    }

    /**
     * The stored value is a boolean. When absent, getDefaultAddToCalendar returns null.
     */
    private static final String PREF_DEFAULT_ADD_TO_CALENDAR = "pref_default_add_to_calendar";


    /**
     * Three results are possible: null when the user has never chosen, otherwise the saved true or
     * false.
     */
    public static Boolean getDefaultAddToCalendar() {
        Boolean defaultAddToCalendar = null;

        Prefs prefs = Prefs.getInstance();
        // contains is checked first so a missing key gives null rather than the fallback false.
        if (prefs.contains(PREF_DEFAULT_ADD_TO_CALENDAR)) {
            defaultAddToCalendar = prefs.get(PREF_DEFAULT_ADD_TO_CALENDAR, false);
        }
        return defaultAddToCalendar;
    }

    public static void setDefaultCalendarId(int calendarId) {
        Prefs prefs = Prefs.getInstance();
        prefs.put(PREF_DEFAULT_CALENDAR_ID, calendarId);
    }

    private static int getDefaultCalendarId() {
        // The result is 0 when no calendar has been saved, which addEvent treats as "no automatic
        // calendar add".
        return Prefs.getInstance().get(PREF_DEFAULT_CALENDAR_ID, 0);
    }


    /**
     * Checks for a time clash with the active favorites and returns the conflicting event's serial if found
     *
     * @param context
     * @param eve
     * @return The serial of a conflicting event, or -1 if no conflict exists.
     */
    public static long checkTimeConflict(Context context, Event eve) {
        long conflictSerial = -1;

        // The active serials become a parenthesised list, for example "(12,15,40)", that is
        // embedded in the SQL below. The query itself runs against the event table, not this one.
        String ser_csv = EventFavorites.getActiveEventsSerialCSV();
        String favs = "(" + ser_csv + ")";

        // Query that checks for overlapping events among the favorites
        String sql = "SELECT e.serial,\n" +
                " (SELECT time_start FROM event WHERE serial = ?1) AS target_time_start,\n" +
                " (SELECT time_stop FROM event WHERE serial = ?1) AS target_time_stop\n" +
                " FROM event AS e WHERE e.serial IS NOT ?1 \n" +
                " AND e.serial IN " + favs + " AND ((e.time_start <= target_time_start AND e.time_stop > target_time_start)" +
                " OR (target_time_start <= e.time_start AND target_time_stop > e.time_start))";

        // The single argument binds the numbered parameter ?1, so all three uses share the target
        // serial. A row matches when the other event starts at or before the target's start and
        // ends after it, or starts at or after the target's start and before the target ends.
        Cursor cursor = Database.getDB(context).query(sql, new String[]{String.valueOf(eve.serial())});

        // Only the first conflict is reported. For a target from 10:00 to 11:00, an event from
        // 10:30 to 12:00 conflicts, while one starting exactly at 11:00 does not.
        if (cursor.moveToNext()) {
            conflictSerial = cursor.getLong(0);
        }

        cursor.close();
        return conflictSerial;
    }

    // Synchronisation flags

    public static Cursor getUnSynchronised() {
        // Returns rows of either active state not yet pushed to the first sync target, with
        // columns _id, serial, timestamp and active. The caller closes the cursor.
        String selection = COL_PID + " = ?" + " AND " + COL_SYNCHRONISED + "=0";
        return getDb().query(TABLE_NAME, new String[]{COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE}, selection,
                new String[]{Model.getPid()}, null, null, null);
    }

    /**
     * ids are row _id values from getUnSynchronised. They are joined into the IN list as written,
     * for example "_id IN (3,7)".
     */
    public static void setSynchronised(List<Integer> ids) {
        ContentValues values = new ContentValues();
        values.put(COL_SYNCHRONISED, 1);
        getDb().update(TABLE_NAME, values, COL_ID + " IN (" + TextUtils.join(",", ids) + ")" + " AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }

    /**
     * The same query as getUnSynchronised, but for the second sync flag. The two flags are set
     * independently.
     */
    public static Cursor getUnSynchronisedExt() {
        String selection = COL_PID + " = ?" + " AND " + COL_SYNCHRONISED_EXT + "=0";
        return getDb().query(TABLE_NAME, new String[]{COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE}, selection,
                new String[]{Model.getPid()}, null, null, null);
    }

    /**
     * Marks the given rows as pushed to the second target only. The first flag is not changed.
     */
    public static void setSynchronisedExt(List<Integer> ids) {
        ContentValues values = new ContentValues();
        values.put(COL_SYNCHRONISED_EXT, 1);
        getDb().update(TABLE_NAME, values, COL_ID + " IN (" + TextUtils.join(",", ids) + ")" + " AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }

    // Refresh reminders and update calendar items
    public static void refreshRemindersAndCalendarItems(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // The selection covers current-profile rows whose active state is exactly 1 and that
            // have a calendar entry, a reminder, or both. Ranked rows above 1 are not included.
            Uri eventContentUri = getCalendarEventContentUri();

            // select active items that are in a calendar or have a reminder
            cursor = getDb().query(EventFavorites.TABLE_NAME, new String[]{COL_SERIAL, COL_CALENDAR_EVENT_ID, COL_REMINDER},
                    COL_PID + " = ? AND " + COL_ACTIVE + " = 1 AND (" + COL_CALENDAR_EVENT_ID + " != 0 OR " + COL_REMINDER + " != 0 )"
                    , new String[]{Model.getPid()}, null, null, null);

            while (cursor.moveToNext()) {
                int serial = cursor.getInt(0);
                long calendarEventId = cursor.getLong(1);
                int reminder = cursor.getInt(2);
                com.selbero.azimov.model.Event eve = new com.selbero.azimov.model.Event(serial);
                if (calendarEventId != 0) {
                    // update calendar
                    Cursor cal_cursor = null;
                    try {
                        // The provider's stored start and end are read back so the entry is
                        // rewritten only when the event times have changed.
                        cal_cursor = cr.query(eventContentUri, new String[]{"dtstart", "dtend"}, "_id = ?", new String[]{Long.toString(calendarEventId)}, null);
                        if (cal_cursor.moveToNext()) {
                            long dtstart = cal_cursor.getLong(0);
                            long dtend = cal_cursor.getLong(1);

                            // events without a time stop get a fudged one
                            Date time_start = eve.timeStart();
                            Date time_stop = eve.timeStop();
                            long eve_dt_start = time_start == null ? 0 : time_start.getTime();
                            // A missing start becomes 0, and a missing stop becomes start plus one
                            // hour. These are the values doAddToCalendar would have written, so
                            // unchanged events compare equal.
                            long eve_dt_end = time_stop == null ? eve_dt_start + FUDGED_TIME_STOP_INCREMENT : time_stop.getTime();

                            // update start and stop time if they changed
                            if (eve_dt_start != dtstart || eve_dt_end != dtend) {
                                // Only dtstart and dtend are updated. Title and description in the
                                // calendar stay as first inserted.
                                ContentValues cv = new ContentValues();
                                cv.put("dtstart", eve_dt_start);
                                cv.put("dtend", eve_dt_end);
                                cr.update(eventContentUri, cv, "_id = ?", new String[]{Long.toString(calendarEventId)});
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one calendar entry is logged and the loop moves on to the
                        // reminder and the next row.
                        Log.e(TAG, "refreshRemindersAndCalendarItems: update " + Long.toString(calendarEventId), e);
                    } finally {
                        if (cal_cursor != null) {
                            try {
                                cal_cursor.close();
                            } catch (Exception e) {
                                Log.e(TAG, "refreshRemindersAndCalendarItems: close calendar cursor", e);
                            }
                        }
                    }
                }
                // The reminder is rebuilt from the stored minutes against the event's current
                // start time.
                if (reminder != 0) {
                    // update reminder
                    removeReminder(eve, false);
                    // setReminder rewrites the stored title and subtitle from the current event
                    // data before registering the new alarm.
                    setReminder(eve, reminder);
                }
            }

        } catch (Exception e) {
            // Any other failure, such as on the favorites query, ends the refresh. The finally
            // block still closes the cursor.
            Log.e(TAG, "refreshRemindersAndCalendarItems", e);
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e(TAG, "refreshRemindersAndCalendarItems: close cursor", e);
                }
        }

    }

    //endregion

}
