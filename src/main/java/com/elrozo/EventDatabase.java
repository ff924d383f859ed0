/*
 * Stores queued events in a local SQLite table until CloudService sends them: insert adds one row
 * per event, getAllEvents returns a cursor over every row, delete_batch removes rows by id, and
 * closeLast closes the database that getAllEvents opened. Callers read the cursor by column
 * position and should close it before calling closeLast.
 */
package com.elrozo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class EventDatabase extends SQLiteOpenHelper
{

	private static final String TAG = null;
	static final String dbName = "ElrozoEventQueue";
	static final String eventTable = "Events";
	static final String colID = "eventID";
	static final String colEventKey = "eventKey";
	static final String colEventValue = "eventValue";
	static final String colSubmitTime = "eventTime";
	static final String colAPIKey = "api_key";
	static final String colBrowserID = "browser_id";
	static final String colValType = "value_type";
	static final String colUniqueType = "unique_val";
	static final String colPropertySlug = "property_slug";

	/**
	 * Raising this version runs onUpgrade, which drops every queued event.
	 */
	static final int dbVersion = 5;
	/**
	 * Set only by getAllEvents, so closeLast can close that database after the caller is done with
	 * the cursor.
	 */
	private SQLiteDatabase m_db;
	
	public EventDatabase(Context context)
	{
		super(context, dbName, null, dbVersion);

	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Reads name their columns explicitly, so the column order here does not affect the cursor
		// positions callers use.
		db.execSQL("CREATE TABLE " + eventTable + " (" + colID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ colEventKey + " TEXT, " + colEventValue + " TEXT, " + colAPIKey + " TEXT, " + colBrowserID
				+ " TEXT, " + colSubmitTime + " TEXT," + colValType + " TEXT," + colUniqueType + " INTEGER," + colPropertySlug + " TEXT" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Discards unsent events rather than migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + eventTable);
		onCreate(db);
	}

	public void insert(String api_key, String browser_id, String key, String value, String timestamp, String type,
			int counter,String slug)
	{
		SQLiteDatabase db = getWritableDatabase();

		// grab values from key value pairs and store in event queue
		ContentValues cv = new ContentValues();
		cv.put(colEventKey, key);
		cv.put(colEventValue, value);
		cv.put(colSubmitTime, timestamp);
		cv.put(colAPIKey, api_key);
		cv.put(colBrowserID, browser_id);
		cv.put(colValType, type);
		cv.put(colUniqueType, counter);
		cv.put(colPropertySlug, slug);

		db.insert(eventTable, colID, cv);
	}

	public void delete(int id)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(eventTable, colID + "=?", new String[] { String.valueOf(id) });
		db.close();
	}

	public void delete_batch(ArrayList<Integer> delete_ids)
	{

		// bulk delete all delete operations
		SQLiteDatabase db = getWritableDatabase();
		// Each id gets its own delete; ids already gone delete nothing, and an empty list only
		// opens and closes the database.
		for (int id : delete_ids)
		{
			Log.d(TAG,"DELETEING: " + id);
			
			db.delete(eventTable, colID + "=?", new String[] { String.valueOf(id) });
		}
		db.close();
	}

	public Cursor getAllEvents()
	{
		m_db = getReadableDatabase();

		// remember to close underlying database
		Cursor cur = m_db.rawQuery("SELECT " + colID + " as _id," + colEventKey + ", " + colEventValue + ", " + colSubmitTime + ", "
				+ colAPIKey + ", " + colBrowserID + ", " + colValType + ", " + colUniqueType + ", " + colPropertySlug + " from " + eventTable,
				new String[] {});
		
		return cur;
	}

	public void closeLast()
	{
		if (m_db != null)
		{
			m_db.close();
		}
	}
}
