/*
 * Stores one sync timestamp per serial reference in a table of the user-data database. The
 * constructor reads any stored row for the reference, updateTime writes the current time back
 * under the same id, and isValid checks the loaded time against a configurable lifetime.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.UserData;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Store auxAttendee sync times.
 *
 */
public class AttendeeSyncTime {
    public static final String TABLE_NAME = "attendee_sync_time";
    private static final String COL_ID = "id";
    private static final String COL_SERIAL_REF = "serial_ref";
    private static final String COL_TIME_SYNCED = "sync_time";
    private static final String SQL_VALID = COL_SERIAL_REF + " = ?";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " + COL_SERIAL_REF + " TEXT NOT NULL, " + COL_TIME_SYNCED + " INTEGER " + ");";

    /**
     * Indexes into the projection the constructor builds, which lists sync_time before id.
     */
    private int POS_COL_TIME_SYNCED = 0;
    private int POS_COL_ID = 1;

    private String mSerialRef = "-1";
    private int mId = -1;

    public AttendeeSyncTime(String serialRef) {
        if (mSerialRef != serialRef) {
            mSerialRef = serialRef;

            Cursor c = getDatabase().query(TABLE_NAME, new String[]{
                            COL_TIME_SYNCED, COL_ID},
                    SQL_VALID, new String[]{mSerialRef}, null, null, null);
            // Only the first matching row is read; with no row, syncTimeMs and mId both stay at
            // -1.
            if (c.moveToNext()) {
                syncTimeMs = c.getLong(POS_COL_TIME_SYNCED); //get the lmd
                mId = c.getInt(POS_COL_ID); //get the existing id
            }
            c.close();
        }
    }

    public void updateTime() {
        ContentValues aux_attendee_values = new ContentValues();

        aux_attendee_values.put(COL_TIME_SYNCED, System.currentTimeMillis());
        // With a known id, the insert collides on the primary key and CONFLICT_REPLACE overwrites
        // that row; without one, a new row gets an autoincremented id.
        if (mId > -1) {
            aux_attendee_values.put(COL_ID, mId);
        }
        aux_attendee_values.put(COL_SERIAL_REF, mSerialRef);
        getDatabase().insertWithOnConflict(TABLE_NAME, null, aux_attendee_values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private long syncTimeMs = -1;

    public boolean isValid() {
        // The default lifetime is 5 * 60 * 1000 = 300000 ms, so a row synced 120000 ms ago is
        // valid, while the -1 default left when no row exists counts as expired.
        long validity_time = Settings.getLong("CONFIG_aux_attendees_lifetime", 5 * 60 * 1000L);
        return syncTimeMs + validity_time > System.currentTimeMillis();
    }

    private SQLiteDatabase getDatabase() {
        return UserData.getInstance().getdb();
    }
}
