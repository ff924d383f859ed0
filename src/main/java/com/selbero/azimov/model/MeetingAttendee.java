/*
 * Maps a meeting attendee to one row of the meeting_attendee table in the user database. It reads
 * rows through a cursor and writes them with replace-on-conflict. Names load lazily: the first
 * getter or setter call queries the row matching the current serial, and that instance never
 * queries again.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.model.userData.UserData;

import net.sqlcipher.database.SQLiteDatabase;

public class MeetingAttendee {
	/**
	 * The serial "-1" marks an attendee with no key yet; saveToDb replaces it with one derived
	 * from the names.
	 */
	private String firstName = "", lastName = "", serial = "-1";
	public static final String TABLE_NAME = "meeting_attendee";
	private boolean hydrated;

	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ " (" + Columns.first_name + " text, " + Columns.last_name
			+ " text," + Columns.serial + " integer PRIMARY KEY)";

	public enum Columns {
		first_name, last_name, serial
	}

	public MeetingAttendee() {

	}

	/**
	 * Reads columns by enum ordinal, so the cursor must list first_name, last_name, serial in that
	 * order. hydrated stays false here, so the first accessor re-reads the names by serial.
	 */
	public MeetingAttendee(Cursor c) {
		firstName = c.getString(Columns.first_name.ordinal());
		lastName = c.getString(Columns.last_name.ordinal());
		serial = c.getString(Columns.serial.ordinal());
	}

	public boolean saveToDb() {
		ContentValues cv = new ContentValues();
		cv.put(Columns.first_name.name(), firstName);
		cv.put(Columns.last_name.name(), lastName);

		if (serial == "-1") {
			serial = createSerial();
		}

		cv.put(Columns.serial.name(), serial);

		return getDb().insertWithOnConflict(TABLE_NAME, null, cv,
				SQLiteDatabase.CONFLICT_REPLACE) > 0L;
	}

	private String createSerial() {
		String serial = "";
		// The serial is the decimal hash of the joined names; for example "A" and "B" give "AB",
		// whose hash is 2081. Equal joined names share a serial, so a later save replaces the
		// earlier row.
		serial += (firstName + lastName).hashCode();
		return serial;
	}

	private SQLiteDatabase getDb() {
		return UserData.getInstance().getdb();
	}

	public void setFirstName(String firstName) {
		// Hydrating before assigning stops the lazy load from later overwriting the new value.
		hydrate();
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		hydrate();
		this.lastName = lastName;
	}
	
	public String getFirstName(){
		hydrate();
		return firstName;
	}
	
	private void hydrate() {
		if(!hydrated){
			Columns[] columns = Columns.values();
			String[] colStrings = new String[columns.length];
			for(int i = 0;i< columns.length;i++){
				colStrings[i] = columns[i].name();
			}
				
			// The columns come from Columns.values() in declaration order, so cursor indices match
			// the enum ordinals used below.
			Cursor c = getDb().query(TABLE_NAME, colStrings, Columns.serial+" = ?", new String[]{serial}, null, null, null);
			if(c.moveToNext()){
				lastName = c.getString(Columns.last_name.ordinal());
				firstName = c.getString(Columns.first_name.ordinal());
			}
			hydrated = true;
		}
	}

	public String getLastName() {
		hydrate();
		return lastName;
	}

	public String getSerial() {
		return serial;
	}
}
