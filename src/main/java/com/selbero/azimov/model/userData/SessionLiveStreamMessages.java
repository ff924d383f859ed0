/*
 * Stores the messages of a session's live stream in an SQLite table, both those the user writes
 * and those received during sync. A user's message is inserted with a fresh random uuid and
 * synchronised = 0. getUnSynchronisedStreamMessagesByStreamId lists those unsent rows, and
 * setSynchronised marks them once they have been sent. Synced rows are upserted by uuid. Readers
 * see top-level messages newest first and thread replies oldest first; a hidden message is still
 * shown to the attendee who wrote it.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SessionLiveStreamMessages extends UserDataBase {
    private static final String TAG = SessionLiveStreamMessages.class.getSimpleName();
    /**
     * Older schema without orig_uuid and anonymous; UPDATE_v11a and UPDATE_v15 add those two
     * columns.
     */
    public static final String CREATE_v7 =
            "CREATE TABLE SessionLiveStreamMessages ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "attendee_serial INTEGER, " +
                    "stream_id TEXT, " +
                    "pid TEXT, " +
                    "message TEXT, " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "synchronised INTEGER DEFAULT(0), " +
                    "stream_type TEXT, " +
                    "uuid TEXT UNIQUE, " +
                    "status TEXT DEFAULT('" + StreamStatus.UNMODERATED.name().toLowerCase() + "')," +
                    "visible INTEGER DEFAULT(1)" +
                    ");";
    public static final String TABLE_NAME = "SessionLiveStreamMessages";
    /**
     * uuid is UNIQUE, and that constraint drives the replace-on-conflict in
     * addStreamMessageFromSync.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE SessionLiveStreamMessages ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "attendee_serial INTEGER, " +
                    "stream_id TEXT, " +
                    "pid TEXT, " +
                    "message TEXT, " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "synchronised INTEGER DEFAULT(0), " +
                    "stream_type TEXT, " +
                    "uuid TEXT UNIQUE, " +
                    "orig_uuid TEXT, " +
                    "status TEXT DEFAULT('" + StreamStatus.UNMODERATED.name().toLowerCase() + "')," +
                    "visible INTEGER DEFAULT(1)," +
                    "anonymous INTEGER DEFAULT(0)" +
                    ");";
    public static final String UPDATE_v10a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN visible INTEGER DEFAULT(1)";
    public static final String UPDATE_v11a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN orig_uuid TEXT";
    public static final String UPDATE_v15 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN anonymous INTEGER DEFAULT(0)";
    public static final String COL_ATTENDEE_SERIAL = "attendee_serial";
    public static final String COL_VISIBLE = "visible";
    public static final String COL_STREAM_ID = "stream_id";
    public static final String COL_PID = "pid";
    public static final String COL_ID = "_id";
    public static final String COL_MESSAGE = "message";  //text to show
    public static final String COL_TIMESTAMP = "timestamp";	// creation timestamp
    public static final String COL_SYNCHRONISED = "synchronised";	// whether we have updated cloud
    public static final String COL_STREAM_TYPE = "stream_type";  // tweet, message, photo
    public static final String COL_STATUS = "status"; // moderated etc...
    public static final String COL_UUID = "uuid"; // message unique to app installation
    public static final String COL_ORIG_UUID = "orig_uuid"; // message unique to app installation, for threaded comments
    public static final String COL_ANONYMOUS = "anonymous";

    /**
     * Replies to the message whose uuid is given, oldest first, filtered by the same visibility
     * rule as getSelection.
     */
    public static SqlCursorLoader getStreamMessagesBySessionIdAndUUID(Context context, String sessionId, String uuid) {
        SqlCursorLoader loader = new SqlCursorLoader(context, getDb(), TABLE_NAME, new String[]{
                COL_ID,
                COL_ATTENDEE_SERIAL,
                COL_MESSAGE,
                COL_STREAM_TYPE,
                COL_TIMESTAMP,
                COL_SYNCHRONISED,
                COL_STATUS,
                COL_UUID,
                COL_ORIG_UUID,
                COL_ANONYMOUS
        }, COL_STREAM_ID + "=? AND (" + COL_VISIBLE + "=? OR " + COL_ATTENDEE_SERIAL + "=?) AND " + COL_ORIG_UUID + "=?", new String[]{sessionId, "1", Long.toString(AttendeeApi.getInstance().getCurrentAttendeeId(context)), uuid}, COL_TIMESTAMP + " ASC");
        return loader;
    }

    /**
     * Top-level messages of a stream, newest first; the filter comes from getSelection and
     * getSelectionArgs, which must stay aligned with each other.
     */
    public static SqlCursorLoader getStreamMessagesBySessionId(Context context, String sessionId) {
        SqlCursorLoader loader = new SqlCursorLoader(context, getDb(context), TABLE_NAME, new String[]{
                COL_ID,
                COL_ATTENDEE_SERIAL,
                COL_MESSAGE,
                COL_STREAM_TYPE,
                COL_TIMESTAMP,
                COL_SYNCHRONISED,
                COL_STATUS,
                COL_UUID,
                COL_ORIG_UUID,
                COL_ANONYMOUS
        }, getSelection(), getSelectionArgs(context, sessionId),  COL_TIMESTAMP + " DESC");
        return loader;
    }

    /**
     * Uses the same filter as getStreamMessagesBySessionId, so the count matches the loader's row
     * count.
     */
    public static int getStreamMessagesCountBySessionId(Context context, String sessionId) {
        final String[] projection = { "count(*)" };
        final String selection = getSelection();
        final String [] selectionArgs = getSelectionArgs(context, sessionId);
        Cursor cursor = getDb().query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();

            return count;
        }
        return 0;
    }

    /**
     * Fills the three placeholders in order: the stream id, "1" for visible, and the current
     * attendee id.
     */
    private static String[] getSelectionArgs(Context context, String sessionId) {
        return new String[]{sessionId, "1", Long.toString(AttendeeApi.getInstance().getCurrentAttendeeId(context))};
    }

    private static String getSelection() {
        // Visible messages plus the user's own hidden ones. A message is top-level when orig_uuid
        // is NULL or holds the literal text 'null'.
        return COL_STREAM_ID + "=? AND (" + COL_VISIBLE + "=? OR " + COL_ATTENDEE_SERIAL + "=?) AND (" + COL_ORIG_UUID + " IS NULL OR " + COL_ORIG_UUID + " = 'null') ";
    }

    /**
     * Raw cursor that the caller must close; it lists this user's stream rows still flagged
     * synchronised = 0.
     */
    public static Cursor getUnSynchronisedStreamMessagesByStreamId(Context context, String sessionId) {
        return getDb().query(TABLE_NAME, new String[]{COL_ID, COL_UUID, COL_STREAM_TYPE, COL_MESSAGE, COL_TIMESTAMP, COL_ORIG_UUID, COL_ANONYMOUS}, COL_PID + " = ? AND " + COL_STREAM_ID + " = ? AND " + COL_SYNCHRONISED + "=0", new String[]{Model.getPid(), sessionId}, null, null, null);
    }

    /**
     * Stores a message already known remotely, so it is marked synchronised. A row with the same
     * uuid is replaced: SQLite deletes the old row and inserts a new one, which gets a new _id.
     */
    public static void addStreamMessageFromSync(Context context, String uuid, int attendeeSerial, String sessionId, String message, StreamType streamType, String timestamp, StreamStatus streamStatus, int visible, String origUuid, boolean anonymous) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(COL_UUID, uuid);
        contentValues.put(COL_ATTENDEE_SERIAL, attendeeSerial);
        contentValues.put(COL_STREAM_ID, sessionId);
        contentValues.put(COL_STREAM_TYPE, streamType.shortName);
        contentValues.put(COL_STATUS, streamStatus.name().toLowerCase());
        contentValues.put(COL_MESSAGE, message);
        // Normalises the incoming ISO 8601 time to a UTC string.
        timestamp = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timestamp));
        contentValues.put(COL_TIMESTAMP, timestamp);
        contentValues.put(COL_SYNCHRONISED, 1);
        contentValues.put(COL_PID, Model.getPid());
        contentValues.put(COL_VISIBLE, visible);
        contentValues.put(COL_ORIG_UUID, origUuid);
        contentValues.put(COL_ANONYMOUS, anonymous ? 1 : 0);
        getDb().insertWithOnConflict(SessionLiveStreamMessages.TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Status, visible and timestamp are left to their column defaults: unmoderated, 1 and
     * CURRENT_TIMESTAMP.
     */
    public static void addStreamMessageSentFromUser(Context context, String sessionId, String message, StreamType streamType, String origUUID, boolean anonymous) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(COL_ATTENDEE_SERIAL, AttendeeApi.getInstance().getCurrentAttendeeId(context));
        contentValues.put(COL_STREAM_ID, sessionId);
        contentValues.put(COL_STREAM_TYPE, streamType.shortName);
        contentValues.put(COL_MESSAGE, message);
        // Zero puts the row in the unsynchronised list until setSynchronised runs.
        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_PID, Model.getPid());
        // A new random uuid keeps each message unique and lets a later sync replace it through the
        // UNIQUE constraint.
        contentValues.put(COL_UUID, UUID.randomUUID().toString());
        contentValues.put(COL_ORIG_UUID, origUUID);
        contentValues.put(COL_ANONYMOUS, anonymous ? 1 : 0);
        long rId = getDb().insert(SessionLiveStreamMessages.TABLE_NAME, null, contentValues);
        Log.d(TAG, "Added " + rId);
    }

    /**
     * Ids are joined into the IN list as text, for example [5, 9] gives "_id IN (5,9)"; pid is
     * bound.
     */
    public static void setSynchronised(Context context, List<Integer> synchedIds) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 1);
        getDb().update(TABLE_NAME, contentValues, COL_ID + " IN (" + TextUtils.join(",", synchedIds) + ") AND " + COL_PID + " = ?", new String[]{Model.getPid()});
    }

    /**
     * The short names are what the stream_type column stores.
     */
    public enum StreamType {
        MESSAGE("m"),
        TWEET("t"),
        PHOTO("p");

        public final String shortName;

        StreamType(String shortName) {
            this.shortName = shortName;
        }

        /**
         * Linear search over the values; an unknown or null name falls through to MESSAGE.
         */
        public static StreamType fromShortName(String shortName) {
            for (StreamType streamType : StreamType.values()) {
                if (streamType.shortName.equals(shortName)) {
                    return streamType;
                }
            }

            return StreamType.MESSAGE;
        }
    }

    /**
     * Stored lowercase in the status column; UNMODERATED is the column default.
     */
    public enum StreamStatus {
        ALLOWED,
        UNMODERATED,
        REJECTED,
        MODERATOR
    }
}
