/*
 * Keeps a per-profile table of favourite attendees, where each row ties an attendee serial to
 * Model.getPid() and stores a favourite degree in active: 0 means unfavourited, and 1 and above
 * are favourite levels. Favourite changes go through addAttendee, deactivateAttendee and
 * updateStatus, and moveToNextStatus picks among them to cycle the degree. Each of those writes
 * sets synchronised_ext back to 0, and synchronised to 0 or to addAttendee's argument.
 * getUnSynchronised and getUnSynchronisedExt then return the changed rows, and two separate sync
 * passes mark them done with setSynchronised and setSynchronisedExt. Reads and favourite updates
 * here match only rows of the current pid.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.RankingFavorite;
import com.selbero.azimov.util.DateUtil;

import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class AttendeeFavorites extends UserDataBase {

    private final static String TAG = AttendeeFavorites.class.getSimpleName();

    public final static String TABLE_NAME = "AttendeeFavorites";

    private final static String COL_ID = "_id";
    private final static String COL_PID = "pid";
    private final static String COL_SERIAL = "serial";
    private final static String COL_TIMESTAMP = "timestamp";
    private final static String COL_ACTIVE = "active";
    private final static String COL_SYNCHRONISED = "synchronised";
    private final static String COL_SYNCHRONISED_EXT = "synchronised_ext";

    /**
     * The schema has no UNIQUE constraint on serial and pid, so there is one row per attendee and
     * profile only because addAttendee looks for an existing row before it inserts. New rows
     * default to active 1 and to 0 for both sync flags.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_SERIAL + " INTEGER, " +
            COL_PID + " TEXT, " +
            COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            COL_ACTIVE + " INTEGER DEFAULT(1), " +
            COL_SYNCHRONISED + " INTEGER DEFAULT(0), " +
            COL_SYNCHRONISED_EXT + " INTEGER DEFAULT(0) " +
            ");";


    /**
     * Upgrade statement for a table created without synchronised. Existing rows get the default 0,
     * so they all count as not yet synchronised.
     */
    public static final String UPDATE_v9b = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0)";

    /**
     * Does the same for synchronised_ext, so the next getUnSynchronisedExt pass picks up every
     * existing row.
     */
    public static final String UPDATE_v20 = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN "
            + COL_SYNCHRONISED_EXT + " INTEGER DEFAULT(0)";

    /**
     * Check whenever an attendee 'favorite' marker is set
     *
     * @param con            the context
     * @param attendeeSerial the attendee serial
     * @return true if favorite else false
     */
    public static boolean isFavorite(Context con, int attendeeSerial) {

        // Any matching row with active of 1 or more counts as a favourite. moveToFirst alone
        // decides the result, so the selected column is never read.
        SQLiteDatabase db = getDb(con);
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{COL_SERIAL},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?" +" AND " + COL_ACTIVE + " >= 1",
                new String[]{Integer.toString(attendeeSerial), Model.getPid()}, null, null, null);

        boolean favorite;
        favorite = cursor.moveToFirst();

        cursor.close();

        return favorite;
    }

    /**
     * Returns the stored degree of the first row with a non-zero active, or 0 when there is none,
     * so callers see 0 both for a missing row and for an unfavourited attendee. Uses the
     * context-free getDb() and closes the cursor in finally, even if the read throws.
     */
    public static int getFavoriteStatus(long attendeeSerial) {

        int favoriteValue = 0;

        Cursor cursor = null;
        try {
            cursor = getDb().query(
                    TABLE_NAME,
                    new String[]{COL_ACTIVE},
                    COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " <> 0",
                    new String[]{Long.toString(attendeeSerial), Model.getPid()},
                    null, null, null);

            if (cursor.moveToFirst()) {
                favoriteValue = cursor.getInt(0);//cannot  be null since the constraint active is not 0
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return favoriteValue;
    }

    /**
     * Returns -1 when no row exists for this serial and pid. Otherwise it returns the active value
     * of the last row the cursor yields, which is 0 for an unfavourited attendee. addAttendee
     * relies on the -1 to choose insert over update.
     */
    public static int getAttendeeActiveState(Context con, int attendeeSerial) {

        int favoriteValue = -1;

        SQLiteDatabase db = getDb(con);
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{COL_ACTIVE},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(attendeeSerial), Model.getPid()},
                null, null, null);

        if (cursor == null) {
            return favoriteValue;
        }

        while (cursor.moveToNext()) {
            favoriteValue = cursor.getInt(0);
        }

        cursor.close();

        return favoriteValue;
    }

    /**
     * Favourites with the defaults: unsynchronised, degree 1, and no explicit timestamp.
     */
    public static void addAttendee(Context con, Attendee attendee) {
        addAttendee(con, attendee, 0, 1, null);
    }

    /**
     * Add a new favorites attendee in the db
     *
     * @param con            the context
     * @param attendee       the attendee
     * @param synchronised   1 if the attendee favorites has been synchronised
     * @param active         0 if the attendee favorites has been 'unFavorited'
     * @param UTC_timestamp  timestamp in UTC, or null to use the current time
     */
    public static void addAttendee(Context con, Attendee attendee, int synchronised,
                                   int active, String UTC_timestamp) {

        int serial = attendee.serial();
        String attendeeInfo = String.valueOf(serial);


        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, synchronised);
        contentValues.put(COL_SYNCHRONISED_EXT, 0);
        contentValues.put(COL_ACTIVE, active);

        // Check-then-write: an existing row, even one deactivated to active 0, is updated in place
        // instead of being duplicated.
        if (getAttendeeActiveState(con, attendee.serial()) == -1) {
            contentValues.put(COL_SERIAL, attendeeInfo);
            contentValues.put(COL_PID, Model.getPid());
            // With no timestamp given, the column default CURRENT_TIMESTAMP fills it on insert.
            if (UTC_timestamp != null) {
                contentValues.put(COL_TIMESTAMP, UTC_timestamp);
            }
            getDb(con).insert(TABLE_NAME, null, contentValues);
        } else {
            // An update does not apply the column default, so the current time is set explicitly
            // as a UTC ISO string.
            contentValues.put(COL_TIMESTAMP, UTC_timestamp == null ? DateUtil.getDatetimeAsUtcIsoString(new Date()) : UTC_timestamp);
            getDb(con).update(TABLE_NAME, contentValues,
                    COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                    new String[]{attendeeInfo, Model.getPid()});
        }
    }

    /**
     * Keeps the row and sets active to 0 instead of deleting it, so the unfavourite is still
     * returned by both unsynchronised queries. Nothing changes when the attendee has no row.
     */
    public static void deactivateAttendee(Context con, final Attendee attendee) {

        final ContentValues contentValues = new ContentValues();

        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_SYNCHRONISED_EXT, 0);
        contentValues.put(COL_ACTIVE, 0);
        contentValues.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        getDb(con).update(TABLE_NAME, contentValues,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(attendee.serial()), Model.getPid()});
    }

    public static int moveToNextStatus(Context con, Attendee attendee, int status) {
        int nbStatus = RankingFavorite.getMaxFavoriteDegree();

        // Cycles the degree modulo getMaxFavoriteDegree(). For example, if that returned 3, status
        // 0 becomes 1, 1 becomes 2, and 2 wraps to 0.
        int newStatus = (status + 1) % nbStatus;

        if (newStatus == 0) {
            deactivateAttendee(con, attendee);
        } else if (newStatus == 1) {
            // Degree 1 goes through addAttendee because the row may not exist yet.
            addAttendee(con, attendee);
        } else {
            updateStatus(attendee, newStatus);
        }

        return newStatus;
    }


    /**
     * Only updates an existing row; when there is no row for this serial and pid, nothing is
     * written.
     */
    public static void updateStatus(final Attendee attendee, int status) {

        final ContentValues contentValues = new ContentValues();

        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_SYNCHRONISED_EXT, 0);
        contentValues.put(COL_ACTIVE, status);
        contentValues.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        getDb().update(TABLE_NAME, contentValues,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(attendee.serial()), Model.getPid()});

    }


    public static String getActiveAttendees() {
        return UserData.getActiveSerialCSV(TABLE_NAME, COL_SERIAL, COL_PID, COL_ACTIVE);
    }

    /**
     * Splitting an empty string yields one empty element, so the isEmpty check maps "" to 0, while
     * "12,40,7" gives 3.
     */
    public int getActiveCount() {
        String activeAttendees = getActiveAttendees();
        String[] split = activeAttendees.split(",");
        return !TextUtils.isEmpty(split[0]) ? split.length : 0;
    }


    /**
     * The caller owns the returned cursor and must close it. Its _id values are what
     * setSynchronised takes once the rows have been pushed.
     */
    public static Cursor getUnSynchronised() {
        return getDb().query(
                TABLE_NAME,
                new String[]{
                        COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE
                },
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid()}, null, null, null);
    }

    public static void setSynchronised(List<Integer> ids) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 1);
        // The ids are joined into the IN list, so [4, 9] becomes "_id IN (4,9)". The pid condition
        // limits the update to the current profile.
        getDb().update(TABLE_NAME, contentValues,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }

    /**
     * Tracks a second sync target through synchronised_ext, independent of getUnSynchronised, so a
     * row can be done for one pass and pending for the other.
     */
    public static Cursor getUnSynchronisedExt() {
        return getDb().query(
                TABLE_NAME,
                new String[]{
                        COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE
                },
                COL_PID + " = ? AND " + COL_SYNCHRONISED_EXT + "=0",
                new String[]{Model.getPid()}, null, null, null);
    }

    /**
     * Marks rows done for the synchronised_ext pass only and leaves synchronised unchanged.
     */
    public static void setSynchronisedExt(List<Integer> ids) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED_EXT, 1);
        getDb().update(TABLE_NAME, contentValues,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }

    /**
     * Migration for a table that still has the attendee_id column. It adds serial without a
     * declared type and copies the values across, leaving attendee_id in place. The check on
     * serial makes a second call do nothing.
     */
    public static void renameAttendeeIdToSerial(SQLiteDatabase db) {

        if (UserData.fieldExists(db, TABLE_NAME, "attendee_id") &&
                !UserData.fieldExists(db, TABLE_NAME, COL_SERIAL)) {
            UserData.updateDB(db, "ALTER TABLE " +TABLE_NAME + " ADD COLUMN " + COL_SERIAL);
            UserData.updateDB(db, "UPDATE " + TABLE_NAME + " SET " + COL_SERIAL + " = attendee_id");
        }
    }
}
