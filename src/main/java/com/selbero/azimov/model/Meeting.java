/*
 * Models a meeting stored in the meeting table of the user database, with its attendees managed by
 * a MeetingAttendeeController keyed by the meeting's serial as text. Getters call hydrate, which
 * runs a single-row SELECT by _id and copies columns into fields by Column ordinal; the cursor
 * constructor fills the same fields directly. saveToDb inserts the row, or when the insert fails,
 * updates the row with the same original_id and re-reads its _id. It then rebuilds the attendee
 * controller under the resolved serial and saves the attendees. Times are held as Date and written
 * as UTC ISO strings.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.controllers.MeetingAttendeeController;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.Date;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class Meeting extends DataObject {

    private static final String TAG = Meeting.class.getName();
    /**
     * getFavoriteStatus returns this fixed value for every meeting instead of a stored status.
     */
    private static final int MEETING_FAVORITE_STATUS = -666;

    private static final String SHORT_TYPE = "m";
    public static final String TYPE = "meeting";

    public static String TABLE_NAME = "meeting";
    /**
     * Columns are created in a different order from Column, so reads must use getAllColumns'
     * SELECT list for ordinals to line up. original_id is UNIQUE, which makes saveToDb's insert
     * fail for a meeting already stored.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + Column._id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + Column.start_time + " datatime, " + Column.end_time + " datatime, " + Column.location + " text," + Column.color + " text," + Column.name + " text, " + Column.original_id + " text UNIQUE" + ")";


    private Date mEndTime;
    private Date mStartTime;

    private String mColor;
    private String mOriginalId = "";
    private String mDescription = "";



    /**
     * An inner instance so its onRow runs against this meeting's state.
     */
    private HYDRATE_QUERY hydrateQuery = this.new HYDRATE_QUERY();

    /**
     * Keyed by whatever serial() returns during field setup; saveToDb and the cursor constructor
     * replace it once the real serial is known.
     */
    private MeetingAttendeeController mMeetingAttendeeController = new MeetingAttendeeController("" + serial());

    public Meeting(long serial) {
        super(serial);
    }

    public Meeting(Cursor cursor)
    {
        // The cursor must be on a row whose columns are in Column order, as selected by
        // getAllColumns.
        createMeetingFromCursor(cursor, this);
    }

    public Meeting(String originalId) {
        mOriginalId = originalId;
    }

    public Date getEndTime() {
        hydrate();
        return mEndTime;
    }

    public String getDescription() {
        hydrate();
        return mDescription;
    }

    public boolean hasAttendees()
    {

        // Uses the controller as it stands; unlike the getters, this does not call hydrate first.
        return mMeetingAttendeeController.hasAttendees();
    }


    @Override
    protected void hydrate() {
        hydrateQuery.run(this);
    }

    private class HYDRATE_QUERY extends DataObject.RowQuery {


        HYDRATE_QUERY() {
            // Selects columns in Column order, so onRow can read each one by its ordinal.
            super("SELECT " + getAllColumns() + " FROM " + TABLE_NAME + " WHERE " + Column._id + " = ?1");
        }

        @Override
        protected String signature(DataObject d) {
            return "hydrate( " + d.serial() + " )";
        }

        @Override
        protected void onRow(DataObject d, Cursor cursor) throws SQLException {
            final Meeting m = (Meeting) d;

            m.mName = cursor.getString(Column.name.ordinal());
            m.mStartTime = SqliteDB.datetime(cursor, Column.start_time.ordinal());
            m.mEndTime = SqliteDB.datetime(cursor, Column.end_time.ordinal());
            // The description is kept in the location column, both here and in saveToDb.
            m.mDescription = cursor.getString(Column.location.ordinal());
            m.mSerial = cursor.getInt(Column._id.ordinal());
            m.mOriginalId = cursor.getString(Column.original_id.ordinal());
            m.mColor = cursor.getString(Column.color.ordinal());

            mMeetingAttendeeController.getAttendees();

        }

        @Override
        protected SQLiteDatabase getDb() {
            // Directs this row query at the user database held by UserData.
            return UserData.getInstance().getdb();
        }
    }

    public Date getStartTime() {
        hydrate();
        return mStartTime;
    }

    private void createMeetingFromCursor(Cursor cursor, Meeting m)
    {
        m.mName = cursor.getString(Column.name.ordinal());
        m.mStartTime = SqliteDB.datetime(cursor, Column.start_time.ordinal());
        m.mEndTime = SqliteDB.datetime(cursor, Column.end_time.ordinal());
        m.mDescription = cursor.getString(Column.location.ordinal());
        m.mSerial = cursor.getInt(Column._id.ordinal());
        m.mOriginalId = cursor.getString(Column.original_id.ordinal());
        m.mColor = cursor.getString(Column.color.ordinal());
        // Rebuilt with the serial just read, so attendees are keyed by this row's _id rather than
        // the serial present during field setup.
        m.mMeetingAttendeeController = new MeetingAttendeeController("" + m.mSerial);
        mMeetingAttendeeController.getAttendees();
    }

    public static String getAllColumns() {
        // Joins constants in declaration order, giving
        // "name,start_time,end_time,location,_id,original_id,color".
        StringBuilder cols = new StringBuilder();
        for(Column col : Column.values()){
            if(cols.length() > 0) cols.append(",");
            cols.append(col);
        }

        return cols.toString();
    }

    @Override
    protected void do_hydrate() {
        hydrateQuery.run(this);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    public boolean saveToDb() {

        // Stays -1 unless the insert succeeds; the return value and the attendee step below test
        // it.
        long insertSerial  = -1;

        ContentValues values = new ContentValues();

        String startTimeIsoUtc = DateUtil.getDatetimeAsUtcIsoString(mStartTime);
        String endTimeIsoUtc = DateUtil.getDatetimeAsUtcIsoString(mEndTime);



        values.put(Column.start_time.name(), startTimeIsoUtc);
        values.put(Column.end_time.name(),  endTimeIsoUtc);
        values.put(Column.name.name(), mName);
        values.put(Column.location.name(), mDescription);
        values.put(Column.original_id.name(), mOriginalId);
        values.put(Column.color.name(), mColor);

        // An existing serial is written as _id, so inserting a row that already exists fails and
        // takes the update path.
        if(this.mSerial > -1)
        {
            values.put(Column._id.name(), this.mSerial);
        }

        // insert returns -1 on failure, e.g. when original_id already exists under its UNIQUE
        // constraint.
        if((insertSerial = UserData.getInstance().getdb().insert(TABLE_NAME, null, values))< 0) {
            // insert failed, so update the existing row with the same original id
            UserData.getInstance().getdb().updateWithOnConflict(TABLE_NAME, values, Column.original_id + "=?", new String[]{this.mOriginalId}, SQLiteDatabase.CONFLICT_REPLACE);

            // The update does not return the row id, so _id is re-read by original_id; if no row
            // matches, mSerial keeps its previous value.
            Cursor cur = UserData.getInstance().getdb().query(TABLE_NAME, new String[]{Column._id.toString()}, Column.original_id + "=?", new String[]{this.mOriginalId}, null, null, null);

            if(cur.moveToFirst())
            {
                this.mSerial = cur.getInt(0);
            }

            cur.close();

        }
        else
        {
            // e.g. an insert returning 12 sets mSerial to 12.
            this.mSerial = (int) insertSerial;
        }

        // Attendees are saved whenever a serial is known after either path.
        if(insertSerial > -1 || this.mSerial > -1) {
            //the meeting has been saved but we need to persist
            //its attendees.
            updateMeetingControllerWithSerial(this.mSerial);
            mMeetingAttendeeController.saveAttendees();
        }

        // True after a successful insert; otherwise true only if the update path left a serial of
        // 0 or more.
        return insertSerial >= 0 ? true : this.mSerial >= 0;
    }

    private void updateMeetingControllerWithSerial(long insertSerial) {

        // Attendees are read from the old controller first, then added to a new one keyed by the
        // saved serial, so saveAttendees stores them under the meeting's actual _id.
        List<MeetingAttendee> currentMeetingAttendees = mMeetingAttendeeController.getAttendees();

        mMeetingAttendeeController = new MeetingAttendeeController("" + insertSerial);

        for(MeetingAttendee attendee : currentMeetingAttendees)
        {
            mMeetingAttendeeController.addAttendee(attendee);
        }

    }

    @Override
    public String getNavPath() {
        return "/meeting";
    }

    /**
     * Column names
     */
    public enum Column {
        /**
         * Declaration order is the SELECT order from getAllColumns and so fixes every ordinal read
         * in onRow and createMeetingFromCursor; reordering the constants changes which column each
         * field gets.
         */
        name, start_time, end_time, location, _id,original_id, color
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setEndTime(String endTimeIsoUtc) {
        // Parses a UTC ISO string; saveToDb converts the Date back to the same form.
        Date dateFromIsoUtc = DateUtil.datetime_from_utc(endTimeIsoUtc);
        this.mEndTime = dateFromIsoUtc;
    }

    public void setStartTime(String startTimeIsoUtc) {
        Date dateFromIsoUtc = DateUtil.datetime_from_utc(startTimeIsoUtc);
        this.mStartTime = dateFromIsoUtc;
    }

    @Override
    public String getTypeShort() {
        return SHORT_TYPE;
    }

    /**
     * Meetings are kept in the user database: a value is read from the meeting's own row, or is the default
     * when the meeting table has no such column
     */
    @Override
    public String getString(String key, String defaultValue) {
        SqliteDB db = new SqliteDB(UserData.getInstance().getdb());
        // The key is checked against the table schema first, so an unknown key returns the default
        // without a row query.
        if (!SqliteDB.fieldExists(db, TABLE_NAME, key)) {
            return defaultValue;
        }
        return db.getString(TABLE_NAME, key, Column._id + " = ?", new String[]{String.valueOf(serial())}, null, null, null, defaultValue);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public void addAttendee(MeetingAttendee attendee) {
        mMeetingAttendeeController.addAttendee(attendee);
    }

    public String getColor() {
        hydrate();
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    @Override
    public int getFavoriteStatus() {
        // The same value for every meeting, without reading the table.
        return MEETING_FAVORITE_STATUS;
    }
}
