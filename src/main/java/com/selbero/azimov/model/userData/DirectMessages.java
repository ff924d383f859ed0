/*
 * Stores direct messages exchanged with other attendees, one row per message, scoped to
 * Model.getPid() and deduplicated by a unique uuid. The sent column tells outgoing (1) from
 * incoming (0) messages, and read tracks whether the user has seen them. Messages the user writes
 * are inserted unsynchronised with a fresh uuid, read back by getUnSynchronisedDirectMessages for
 * pushing, then flagged by setSynchronised using their _id values. Messages arriving from sync are
 * inserted already synchronised, and are refused when their uuid is already stored. The two loader
 * factories feed a per-attendee message list and an inbox summary.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;

public class DirectMessages extends UserDataBase {

    private final static String TAG = DirectMessages.class.getSimpleName();

    public final static String TABLE_NAME = "DirectMessages";

    public final static String COL_ID = "_id";
    public final static String COL_PID = "pid";
    public final static String COL_OTHER_ATTENDEE_SERIAL = "other_attendee_serial";
    public final static String COL_SENT = "sent";
    public final static String COL_MESSAGE = "message";
    public final static String COL_TIMESTAMP = "timestamp";
    public final static String COL_SYNCHRONISED = "synchronised";
    public final static String COL_READ = "read";
    public static final String COL_UUID = "uuid";

    /**
     * The UNIQUE uuid is what lets addDirectMessageFromSync refuse a message already stored. read
     * defaults to 0, so incoming messages start unread.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_OTHER_ATTENDEE_SERIAL + " INTEGER, " +
            COL_SENT + " INTEGER, " +
            COL_PID + " TEXT, " +
            COL_MESSAGE + " TEXT, " +
            COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            COL_SYNCHRONISED + " INTEGER DEFAULT(0), " +
            COL_READ + " INTEGER DEFAULT(0), " +
            COL_UUID + " TEXT UNIQUE " +
            " );";


    /**
     * Builds the same column set as CREATE_TABLE under its own name.
     */
    public static final String CREATE_v7 = "CREATE TABLE " + TABLE_NAME + " ( " +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_OTHER_ATTENDEE_SERIAL + " INTEGER, " +
            COL_SENT + " INTEGER, " +
            COL_PID + " TEXT, " +
            COL_MESSAGE + " TEXT, " +
            COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            COL_SYNCHRONISED + " INTEGER DEFAULT(0), " +
            COL_READ + " INTEGER DEFAULT(0), " +
            COL_UUID + " TEXT UNIQUE " +
            " );";

    /**
     * Loader over every message with one attendee for the current pid, oldest first by timestamp.
     * The read flag and uuid are not selected.
     */
    public static SqlCursorLoader getDirectMessagesByAttendee(final Context con, final long attendeeSerial) {
        final String[] columns = {COL_ID, COL_OTHER_ATTENDEE_SERIAL, COL_SENT, COL_MESSAGE, COL_TIMESTAMP, COL_SYNCHRONISED};
        final String selection = COL_OTHER_ATTENDEE_SERIAL + "=? AND " + COL_PID + "=?";
        final String sortOrder = COL_TIMESTAMP + " ASC";

        final String[] selectionArgs = {Long.toString(attendeeSerial), Model.getPid()};
        return new SqlCursorLoader(con, getDb(con), TABLE_NAME, columns, selection, selectionArgs, sortOrder);
    }

    public static SqlCursorLoader getDirectMessagesInbox(final Context con) {
        final SqlQuery query = new SqlQuery();

        // Correlated subquery: for the inbox row's attendee it orders that conversation newest
        // first, and as a scalar subquery it yields the first row's text, the latest message.
        final String lastMessageQuery = "SELECT " + COL_MESSAGE + " "
                + "FROM " + TABLE_NAME + " last_message "
                + " WHERE last_message." + COL_OTHER_ATTENDEE_SERIAL
                + " = inbox." + COL_OTHER_ATTENDEE_SERIAL + " AND " + COL_PID + "=? "
                + "ORDER BY " + COL_TIMESTAMP + " DESC";
        // One row per other attendee. count(*) is the message total and sum(read) the number
        // already read, so 5 messages with 3 read give 5 and 3, leaving 2 unread.
        query.sqlAppend("SELECT " + COL_ID + ","
                + COL_OTHER_ATTENDEE_SERIAL + ","
                + "(" + lastMessageQuery + "), "
                + "count(*), "
                + "sum(" + COL_READ + ") "
                + "FROM " + TABLE_NAME + " inbox "
                + "WHERE " + COL_PID + "=? "
                + "GROUP BY " + COL_OTHER_ATTENDEE_SERIAL + " "
        + "ORDER BY " + COL_TIMESTAMP + " DESC"
        );

        // Two placeholders: the subquery's comes first in text order and the outer WHERE's second.
        // Both take the pid, so their order cannot be mixed up.
        return new SqlCursorLoader(con, getDb(con), query.getSql(), new String[]{Model.getPid(), Model.getPid()});
    }

    /**
     * The caller must close the cursor. The _id values go back to setSynchronised, and uuid is
     * returned alongside the message content.
     */
    public static Cursor getUnSynchronisedDirectMessages(final Context con) {
        return getDb(con).query(
                TABLE_NAME,
                new String[]{
                        COL_ID, COL_OTHER_ATTENDEE_SERIAL,
                        COL_SENT, COL_MESSAGE,
                        COL_TIMESTAMP, COL_UUID
                },
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid()}, null, null, null);
    }

    /**
     * Inserts a message from sync as already synchronised, returning true only for a new row. A
     * duplicate uuid fails the UNIQUE constraint, which CONFLICT_FAIL surfaces either as -1 or as
     * SQLiteConstraintException. Both yield false, so repeated syncs skip messages already stored.
     */
    public static boolean addDirectMessageFromSync(final Context con, final int otherAttendeeSerial,
                                                   final boolean sent, final String message,
                                                   final String timestamp, final String uuid) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_OTHER_ATTENDEE_SERIAL, otherAttendeeSerial);
        contentValues.put(COL_SENT, sent);
        // Outgoing messages are stored as read; incoming ones keep the default 0 and count as
        // unread.
        if (sent) {
            contentValues.put(COL_READ, 1);
        }
        contentValues.put(COL_MESSAGE, message);
        // The ISO 8601 timestamp is parsed and rewritten as a UTC string through DateUtil, so
        // sorting by timestamp compares values in one zone.
        final Date date = DateUtil.datetimeFromIso8601(timestamp);
        final String datetimeUTC = DateUtil.getDatetimeAsUtcIsoString(date);
        contentValues.put(COL_TIMESTAMP, datetimeUTC);
        contentValues.put(COL_SYNCHRONISED, 1);
        contentValues.put(COL_PID, Model.getPid());
        contentValues.put(COL_UUID, uuid);
        try {
            return getDb(con).insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_FAIL) != -1;
        } catch (SQLiteConstraintException e) {
            return false;
        }
    }

    /**
     * No timestamp is put, so the column default CURRENT_TIMESTAMP records the insert time.
     * synchronised 0 queues the message for getUnSynchronisedDirectMessages, and the random uuid
     * identifies it.
     */
    public static void addDirectMessageSentFromUser(final Context con, final int otherAttendeeSerial, final String message) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_OTHER_ATTENDEE_SERIAL, otherAttendeeSerial);
        contentValues.put(COL_SENT, 1);
        contentValues.put(COL_MESSAGE, message);
        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_READ, 1);
        contentValues.put(COL_PID, Model.getPid());
        contentValues.put(COL_UUID, UUID.randomUUID().toString());
        getDb(con).insert(TABLE_NAME, null, contentValues);
    }

    /**
     * The ids are joined into the IN list, and the pid condition limits the update to the current
     * profile.
     */
    public static void setSynchronised(Context con, List<Integer> ids) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 1);
        getDb(con).update(TABLE_NAME, contentValues,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }

    /**
     * Marks every message in the conversation as read, sent and received alike.
     */
    public static void flagAsRead(Context con, int otherAttendeeId) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_READ, 1);
        getDb(con).update(TABLE_NAME, contentValues,
                COL_OTHER_ATTENDEE_SERIAL + " =?"
                        + " AND " + COL_PID + " = ?",
                new String[]{Integer.toString(otherAttendeeId), Model.getPid()});
    }


    /**
     * Counts only received messages (sent 0) that are still unread, by fetching their ids and
     * taking the cursor's row count.
     */
    public static int getUnreadDirectMessagesCount(Context ctx) {
        Cursor unread = getDb(ctx).query(
                TABLE_NAME,
                new String[]{
                        COL_ID
                },
                COL_PID + " = ? AND " + COL_READ + "=0 AND " + COL_SENT + "=0",
                new String[]{Model.getPid()}, null, null, null);
        int count=unread.getCount();
        unread.close();
        return count;
    }
}
