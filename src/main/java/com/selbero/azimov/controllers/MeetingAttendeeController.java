package com.selbero.azimov.controllers;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.model.MeetingAttendee;
import com.selbero.azimov.model.userData.UserData;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendees of one meeting. They are kept in memory until the meeting is saved, then
 * stored in the meeting_attendee table and linked to the meeting in {@link #TABLE_NAME}.
 */
public class MeetingAttendeeController {

    private static final String TAG = MeetingAttendeeController.class.getSimpleName();

    public static final String TABLE_NAME = "meeting_attendee_link";

    private static final String COL_MEETING_SERIAL = "meeting_serial";
    private static final String COL_ATTENDEE_SERIAL = "attendee_serial";

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COL_MEETING_SERIAL + " integer NOT NULL, " + COL_ATTENDEE_SERIAL + " integer NOT NULL, "
            + "PRIMARY KEY (" + COL_MEETING_SERIAL + ", " + COL_ATTENDEE_SERIAL + "))";

    private final String mMeetingSerial;

    private List<MeetingAttendee> mAttendees;

    public MeetingAttendeeController(String meetingSerial) {
        mMeetingSerial = meetingSerial;
    }

    private static SQLiteDatabase getDb() {
        SQLiteDatabase db = UserData.getInstance().getdb();
        db.execSQL(CREATE_TABLE);
        return db;
    }

    private boolean isSaved() {
        try {
            return Long.parseLong(mMeetingSerial) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the attendees of the meeting, read from the database the first time
     */
    public List<MeetingAttendee> getAttendees() {
        if (mAttendees == null) {
            mAttendees = new ArrayList<MeetingAttendee>();
            if (isSaved()) {
                Cursor cursor = getDb().rawQuery("SELECT a." + MeetingAttendee.Columns.first_name
                        + ", a." + MeetingAttendee.Columns.last_name + ", a." + MeetingAttendee.Columns.serial
                        + " FROM " + MeetingAttendee.TABLE_NAME + " AS a JOIN " + TABLE_NAME + " AS l ON l."
                        + COL_ATTENDEE_SERIAL + " = a." + MeetingAttendee.Columns.serial
                        + " WHERE l." + COL_MEETING_SERIAL + " = ?", new String[]{mMeetingSerial});
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        mAttendees.add(new MeetingAttendee(cursor));
                    }
                    cursor.close();
                }
            }
        }
        return mAttendees;
    }

    public boolean hasAttendees() {
        return !getAttendees().isEmpty();
    }

    /**
     * Adds an attendee; once attendees are added, they replace the stored ones when saved
     */
    public void addAttendee(MeetingAttendee attendee) {
        if (mAttendees == null) {
            mAttendees = new ArrayList<MeetingAttendee>();
        }
        mAttendees.add(attendee);
    }

    /**
     * Stores the attendees and links them to the meeting, replacing its former attendees
     */
    public void saveAttendees() {
        if (!isSaved()) {
            return;
        }
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            List<MeetingAttendee> attendees = getAttendees();
            db.delete(TABLE_NAME, COL_MEETING_SERIAL + " = ?", new String[]{mMeetingSerial});
            for (MeetingAttendee attendee : attendees) {
                attendee.saveToDb();
                ContentValues values = new ContentValues();
                values.put(COL_MEETING_SERIAL, mMeetingSerial);
                values.put(COL_ATTENDEE_SERIAL, attendee.getSerial());
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the attendee links of the meetings that are not in the list
     *
     * @param meetingSerialsInCsv serials of the meetings to keep
     */
    static void dropLinksNotIn(String meetingSerialsInCsv) {
        getDb().execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COL_MEETING_SERIAL
                + " NOT IN (" + meetingSerialsInCsv + ")");
    }
}
