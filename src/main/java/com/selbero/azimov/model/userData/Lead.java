/*
 * Stores leads in a Lead table and keeps their extra attributes as key/value rows in
 * LeadDataExtension, linked by serial_ref to the lead's _id. Every query is scoped to the current
 * Model.getPid(). A Lead instance loads its name and picture lazily through HYDRATE_QUERY and
 * reads single extensions on demand. Static helpers build loaders for listing and ranked search,
 * count and look up active leads, and create or update leads. They also soft-delete leads and
 * export them as a shared CSV file. All writes go through updateOrCreateLead, which splits one
 * flat map into main-table columns and extension rows inside a single transaction.
 */
package com.selbero.azimov.model.userData;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class Lead extends UserDataBase {
	
	private static final String TAG = Lead.class.getName();
	
	public static final String TYPE = "Lead";
	public static final String TYPE_SHORT = "lg";	
	/**
	 * Name-qualified key, so it cannot collide with keys from other classes.
	 */
	public static final String KEY_SERIAL = Lead.class.getName() + ".KEY_SERIAL";
	/**
	 * Key that updateLeadDataExtensions rewrites to badge_code, so its value writes or deletes the
	 * badge_code extension row.
	 */
	public static final String DX_KEY_BADGE_CODE_CLEAR = "badge_code_clear";

	// model
	public static final String TABLE_NAME = "Lead";
	public static final String COL_ID = "_id";
	public static final String COL_ACTIVE = "active";				
	public static final String COL_PID = "pid";				
	public static final String COL_FIRST_NAME = "first_name";
	public static final String COL_LAST_NAME = "last_name";
	public static final String COL_PICTURE_URL = "picture_url";
	public static final String COL_SEARCH = "search";
	public static final String COL_TIMESTAMP = "timestamp";
	public static final String COL_SYNCHRONISED = "synchronised";
	public static final String COL_ADDITIONAL_INFO_SYNCED = "additional_info_synced";
	public static final String COL_BADGE_CODE = "badge_code";
	public static final String COL_UUID = "uuid";

	public static final String[] SelectProjection = { 
		COL_ID, COL_FIRST_NAME, COL_LAST_NAME, COL_PICTURE_URL, COL_TIMESTAMP, COL_ACTIVE, COL_UUID		
	};
			
	/**
	 * The UNIQUE (pid, uuid) rule is what makes the CONFLICT_REPLACE insert in updateOrCreateLead
	 * replace an existing lead with the same uuid instead of failing. SQLite's REPLACE deletes the
	 * old row and inserts a new one, so the returned _id is the new row's id.
	 */
	public static final String CREATE_TABLE = 
		"CREATE TABLE " + TABLE_NAME + " ( "		
		+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, "
		+ COL_PID + " TEXT, "
		+ COL_FIRST_NAME + " TEXT, "
		+ COL_LAST_NAME + " TEXT, "
		+ COL_PICTURE_URL + " TEXT, "
		+ COL_SEARCH + " TEXT, "
		+ COL_ACTIVE + " INTEGER, "
		+ COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
		+ COL_SYNCHRONISED + " INTEGER DEFAULT(0), "
		+ COL_ADDITIONAL_INFO_SYNCED + " INTEGER DEFAULT(0), "
		+ COL_BADGE_CODE + " TEXT,"
		+ COL_UUID + " TEXT,  "
		+ "UNIQUE (" +  COL_PID + ", " + COL_UUID + ")"
		+ " );";
	
	/**
	 * Older table layout without badge_code, uuid and the uniqueness rule.
	 */
	public static final String CREATE_v11a = 
		"CREATE TABLE " + TABLE_NAME + " ( "		
		+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COL_PID + " TEXT, "
		+ COL_FIRST_NAME + " TEXT, "
		+ COL_LAST_NAME + " TEXT, "
		+ COL_PICTURE_URL + " TEXT, "
		+ COL_SEARCH + " TEXT, "
		+ COL_ACTIVE + " INTEGER, "
		+ COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
		+ COL_SYNCHRONISED + " INTEGER DEFAULT(0), "
		+ COL_ADDITIONAL_INFO_SYNCED + " INTEGER DEFAULT(0) "
		+ " );";

	public static final String UPDATE_v21 =
		"DROP TABLE IF EXISTS  " + TABLE_NAME;

	/**
	 * Each getter calls hydrate() first, so the fields are filled from the row before they are
	 * read.
	 */
	public String firstName()   { hydrate(); return mFirstName;    }
	public String lastName()    { hydrate(); return mLastName;     }

	/**
	 * The timestamp column holds a UTC text value that DateUtil turns into a Date.
	 */
	public Date getTimestamp() {
		return DateUtil.datetime_from_utc(getString(COL_TIMESTAMP));
	}

    public String getType()         { return TYPE;  }
	public String getTypeShort()    { return TYPE_SHORT;  }	
	public String getTableName()    { return TABLE_NAME; }

	/**
	 * Filled only by HYDRATE_QUERY.onRow; they stay null until hydrate has run and found a row.
	 */
	String mFirstName;	
	String mLastName;

	@Override
	protected void do_hydrate() {
		HYDRATE_QUERY.run(this);
	}
	
	/**
	 * Shared static query whose single ?1 parameter is bound from the object by args(obj). It
	 * selects columns in the order onRow reads them: first name, last name, picture URL.
	 */
	private static RowQuery HYDRATE_QUERY = new RowQuery(
		"SELECT " + COL_FIRST_NAME + ", " 
		+ COL_LAST_NAME + ", " 
		+ COL_PICTURE_URL
		+ " FROM " + TABLE_NAME
		+ " WHERE " + COL_ID + " = ?1"
	) {
		
		@Override
		protected String signature( DataObject obj ) {
			return "hydrate( " + obj.serial() + " )";
		}

		// Errors are logged and swallowed, so a failed or empty lookup leaves the lead's fields
		// unchanged rather than throwing to the caller.
		@Override
		public void run( DataObject obj ) {
			String signature = signature( obj );
			try {
				reset();
				mCursor = Lead.getDb().rawQuery( mSql, args( obj ) );
				if ( mCursor.moveToFirst() ) {
					onRow( obj, mCursor );
				}				
			} catch ( Throwable t ) {
				Log.e( TAG, signature, t );
			}
		}

		// The column index c advances in the same order as the SELECT list. Reordering either side
		// would put values into the wrong fields.
		@Override
		protected void onRow( DataObject obj, Cursor cursor ) 
			throws SQLException {
			
			int c = 0;
			Lead lead = (Lead) obj;
			lead.mFirstName = SqliteDB.string(	cursor, c++, null );
			lead.mLastName = SqliteDB.string(cursor, c++, null);
			// The display name joins first and last name with one space, e.g. "Ann" and "Lee" give
			// "Ann Lee".
			lead.mName = lead.mFirstName + " " + lead.mLastName;
			lead.mPicture_url = SqliteDB.string( cursor, c++, null );
			// Clears the query state after the row has been copied into the lead.
			reset();
		}
	};
 	

	public Lead(long serial) {
		super(serial); 
	}

	/**
	 * Reads the timestamp from the lead's timestamp data extension, not from the table column, and
	 * parses it as ISO 8601. If the value is missing or cannot be parsed, the result is an empty
	 * string. Otherwise it is the met_on string resource, a space, and the date in the default
	 * locale's date-time format.
	 */
	@Override
	public String subtitle() {
        String metOnText = Controller.getContext().getString( R.string.met_on );
        String metOnTimeStamp = getDataExtensionByKey( COL_TIMESTAMP );
        Date metOnTimeStampDate = DateUtil.datetimeFromIso8601(metOnTimeStamp);
        String metOnTimeAndDate;
        if (metOnTimeStampDate == null)  {
            metOnTimeAndDate = "";
        } else {
            metOnTimeAndDate = DateFormat.getDateTimeInstance().format(metOnTimeStampDate);
            metOnTimeAndDate = metOnText + " " + metOnTimeAndDate;
        }

        return metOnTimeAndDate;
	}

	/**
	 * Joins whichever parts are non-empty with ", ". For example, "CTO" and "Acme" give "CTO,
	 * Acme", only "Acme" gives "Acme", and two empty values give "".
	 */
	public static String subtitle(String position, String company) {
		StringBuilder sb = new StringBuilder();
		if ( !TextUtils.isEmpty(position) ) {
			sb.append( position );
		}
		if ( !TextUtils.isEmpty(company) ) {
			if ( sb.length() > 0 ) {
				sb.append( ", " );
			}
			sb.append( company );
		}
		return sb.toString();
	}
	
	/**
	 * Falls back to the normal picture URL when no picture_big_url extension is stored.
	 */
	@Override
	public String picture_big_url() {
		String url = getDataExtensionByKey( "picture_big_url" );
		if ( TextUtils.isEmpty(url) ) {
			url = picture_url();
		}
		return url;
	}

	public SqlCursorLoader getDataExtensionsByKeyCursorLoader(String key) {
		return new SqlCursorLoader( Controller.getContext(), getDataExtensionsByKeySqlQuery(key), getDb() );
	}
	
	/**
	 * Returns one row per matching extension. The value sits at column 1, which is the column
	 * getDataExtensionByKey reads; the other columns are fixed fillers plus the type short code
	 * and serial_ref. Arguments are bound in placeholder order: key, this lead's serial, pid.
	 */
	protected SqlQuery getDataExtensionsByKeySqlQuery(String key) {
		final String query = 
			"SELECT 0 as _id, value, '', '', '', '', '" + Lead.TYPE_SHORT + "', serial_ref" 
			+ " FROM LeadDataExtension" 
			+ " WHERE key = ?"
			+ " AND serial_ref = ?"
			+ " AND pid = ?"
		;
		
		SqlQuery sqlQuery = new SqlQuery();
		sqlQuery.sqlAppend( query );
		sqlQuery.sqlArgsAppend( key );
		sqlQuery.sqlArgsAppend( Integer.toString( serial() ) );
		sqlQuery.sqlArgsAppend( Model.getPid() );
				
		return sqlQuery;
	}
    
    /**
     * Returns "" when no extension with this key exists for this lead and pid. When several rows
     * match, only the first is used.
     */
    @Override
    public String getDataExtensionByKey(String key) {
        String value = "";
        SqlQuery sqlQuery = getDataExtensionsByKeySqlQuery(key);
        SqliteDB sqliteDB = new SqliteDB(getDb());
	    Cursor cursor = sqliteDB.query( sqlQuery );
        if ( null != cursor ) {
		    if ( cursor.moveToFirst() ) {
			    value = cursor.getString( 1 );
            }
		    cursor.close();
	    }
        return value;
    }

    /**
     * Opens the lead in edit mode. The loading overlay is requested only when a badge code is
     * stored and is not the value "-1".
     */
    public static void openLeadForEditing(long leadSerial) {
        Lead lead = new Lead(leadSerial);
        Nav nav = new Nav( lead );
        nav.setEditing(true);
        String badgeCode = lead.getDataExtensionByKey( COL_BADGE_CODE );
        if ( !TextUtils.isEmpty( badgeCode ) && !badgeCode.equals("-1") ) {
            nav.setShowLoadingOverlay(true);
        }
        ReplaceInfoUtil.post(nav);
    }

    @Override
    public String getNavPath() {
        return "/lead";
    }
	
	/**
	 * The table is aliased as l because the position and company subqueries refer to l._id. Active
	 * leads of the current pid are sorted by last name, ignoring case.
	 */
	public static SqlCursorLoader getAllActiveLeads(Context context) {
		String[] projection = new String[] {
			COL_ID, COL_FIRST_NAME, COL_LAST_NAME, COL_PICTURE_URL, 
			getDataExtensionSubquery("position"),
			getDataExtensionSubquery("company")
		};
		String selection = COL_PID + " = ? AND " + COL_ACTIVE + " = 1";
		String[] selectionArgs = new String[] {
			Model.getPid()
		};
		String orderBy = COL_LAST_NAME + " COLLATE NOCASE ASC";
		return new SqlCursorLoader(context, getDb(), "Lead AS l", projection, selection, selectionArgs, orderBy);
	}
	
	/**
	 * Correlated subquery that yields one extension value per lead row. It only works inside a
	 * query whose Lead table is aliased as l. The pid and key are written into the SQL text
	 * instead of being bound.
	 */
	protected static String getDataExtensionSubquery(String key) {
		return "(SELECT lde.value FROM LeadDataExtension lde WHERE lde.pid = '" + Model.getPid() + "' AND lde.serial_ref = l." + COL_ID + " AND lde.key = '" + key + "')";
	}
	
	/**
	 * Counts only active rows of the current pid, matching what getAllActiveLeads lists.
	 */
	public static int getCount(Context context) {
		String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + COL_PID + " = ? AND " + COL_ACTIVE + " = 1";
		String args[] = new String[] { Model.getPid() };
		return (int) DatabaseUtils.longForQuery(getDb(), sql, args);		
	}

    /**
     * Matches the given serial against the lead's own _id column. It returns null when no active
     * lead of the current pid has that id.
     */
    public static Long getLeadIdByAttendeeSerial(Context context, long serial) {
        SQLiteDatabase db = getDb();
        Cursor cursor = db.query(Lead.TABLE_NAME,
                new String[] {
                        Lead.COL_ID
                },
                Lead.COL_ID + " = ? "
                        + "AND " + Lead.COL_PID + " = ? "
                        + "AND " + Lead.COL_ACTIVE + " = 1",
                new String[] {
                        Long.toString(serial), Model.getPid()
                },
                null,
                null,
                null);
        Long leadId = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                leadId = cursor.getLong(0);
            }
            cursor.close();
        }
        return leadId;
    }

    /**
     * The badge code is stored as a badge_code extension row, not in the Lead table's badge_code
     * column, so the lookup joins LeadDataExtension. Returns -1 when no active lead of the current
     * pid matches.
     */
    public static long getLeadIdByBadgeId(Context context, String badgeId) {
        SQLiteDatabase db = getDb();
        String model =
                Lead.TABLE_NAME + " "
                        + "JOIN LeadDataExtension "
                        + "ON Lead._id = serial_ref "
                        + "AND key = ? "
                        + "AND value = ?";
        String[] returnColumns = {
                "Lead._id",
        };
        String where =
                "Lead.pid = ? "
                        + "AND Lead.active = 1";
        // The order must follow the placeholders as SQLite sees them. The two in the JOIN clause
        // (key, value) come before the one in WHERE (pid).
        String[] whereArgs = {
                COL_BADGE_CODE,
                badgeId,
                Model.getPid()
        };
        Cursor cursor = db.query(model,
                returnColumns,
                where,
                whereArgs,
                null,
                null,
                null);
        long leadId = -1;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                leadId = cursor.getLong(0);
            }
            cursor.close();
        }
        return leadId;
    }

    /**
     * Passing serial -1 makes updateOrCreateLead insert a new lead, marked as not synchronised
     * (0). Returns the new row id.
     */
    public static Long addLeadFromAttendee(Attendee attendee, String badgeId) {
        Map<String, String> databaseValues = new HashMap<>();
        updateAttendeeMap(databaseValues, attendee, badgeId);
        return updateOrCreateLead(-1, databaseValues, 0);
    }

    /**
     * The attendee's extensions are added after the basic fields, so an extension with a key such
     * as first_name overwrites that field. The badge code is put last, so it always wins over any
     * attendee extension named badge_code.
     */
    private static void updateAttendeeMap(Map<String, String> databaseValues, Attendee attendee, String badgeId) {
        String firstName = attendee.firstName();
        String lastName = attendee.lastName();
        String pictureURL = attendee.picture_url();
        String searchString = attendee.getString(COL_SEARCH);
        databaseValues.put(COL_FIRST_NAME, firstName);
        databaseValues.put(COL_LAST_NAME, lastName);
        databaseValues.put(COL_PICTURE_URL, pictureURL);
        databaseValues.put(COL_SEARCH, searchString);
        databaseValues.put(COL_ACTIVE, "1");
        databaseValues.put(COL_SYNCHRONISED, "0");
        databaseValues.put(Lead.COL_PID, Model.getPid());
        addAttendeeDataExtensionsToMap(attendee, databaseValues);
        databaseValues.put(COL_BADGE_CODE, badgeId);
    }

    /**
     * Reads columns 1 and 2 of the attendee's extension cursor as key and value. A repeated key
     * keeps the last value seen.
     */
    public static void addAttendeeDataExtensionsToMap(Attendee attendee, Map<String, String> databaseValues) {
        Cursor cursor = attendee.getAllDataExtensionsCursor(Controller.getContext());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(1);
                String value = cursor.getString(2);
                databaseValues.put(key, value);
            }
            cursor.close();
        }
    }

    /**
     * Main-table keys are first moved out of the map into leadCV; whatever remains is stored as
     * extension rows. If serial is above -1, the row with that _id is updated. Otherwise a new row
     * is inserted with a generated uuid when none was given, and serial becomes its id. If leadCV
     * ends up empty, no Lead row is written, and extensions are written against the serial as
     * passed. Any exception is logged and rolls the whole transaction back.
     */
    public static long updateOrCreateLead(long serial, Map<String, String> databaseValues, int synchronized_field) {
        ContentValues leadCV = new ContentValues();
        //Get additional lead values from Ex-key
        removeFromDataExtensionToMainLeadTable(databaseValues, leadCV);
        SQLiteDatabase dbw = getDb();
        try {
            dbw.beginTransaction();
            if (leadCV.size() > 0) {
                // Keeps an explicitly passed active value (for example "0"), and defaults to
                // active only when none was given.
                if (!leadCV.containsKey(Lead.COL_ACTIVE)) {
                    leadCV.put(Lead.COL_ACTIVE, 1);
                }
                leadCV.put(COL_SYNCHRONISED, synchronized_field);
                if (serial > -1) {
                    String where = Lead.COL_ID + " = ?";
                    String[] args = new String[]{Long.toString(serial)};
                    dbw.update(Lead.TABLE_NAME, leadCV, where, args);
                } else {
                    if (TextUtils.isEmpty(leadCV.getAsString(Lead.COL_UUID))) {
                        String uuid = UUID.randomUUID().toString();
                        leadCV.put(Lead.COL_UUID, uuid);
                    }
                    leadCV.put(Lead.COL_PID, Model.getPid());
                    serial = dbw.insertWithOnConflict(Lead.TABLE_NAME, null, leadCV, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            //Add Lead data extensions to lead
            if (!databaseValues.isEmpty()) {
                updateLeadDataExtensions(dbw, serial, databaseValues, synchronized_field);
            }
            dbw.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "updateOrCreateLead", e);
        } finally {
            dbw.endTransaction();
        }
        return serial;
    }

    /**
     * Mutates both arguments. First name, last name, uuid, active and additional_info_synced are
     * moved from the map into leadCV. Picture URL and search are copied but stay in the map, so
     * they are also stored as extension rows.
     */
    private static void removeFromDataExtensionToMainLeadTable(Map<String, String> key_File_AttendeeFile, ContentValues leadCV) {
        if (key_File_AttendeeFile.containsKey(Lead.COL_FIRST_NAME)) {
            leadCV.put(Lead.COL_FIRST_NAME, key_File_AttendeeFile.get(Lead.COL_FIRST_NAME));
            key_File_AttendeeFile.remove(Lead.COL_FIRST_NAME);
        }
        if (key_File_AttendeeFile.containsKey(Lead.COL_LAST_NAME)) {
            leadCV.put(Lead.COL_LAST_NAME, key_File_AttendeeFile.get(Lead.COL_LAST_NAME));
            key_File_AttendeeFile.remove(Lead.COL_LAST_NAME);
        }
        if (key_File_AttendeeFile.containsKey(Lead.COL_UUID)) {
            leadCV.put(Lead.COL_UUID, key_File_AttendeeFile.get(Lead.COL_UUID));
            key_File_AttendeeFile.remove(Lead.COL_UUID);
        }
        if (key_File_AttendeeFile.containsKey(Lead.COL_ACTIVE)) {
            leadCV.put(Lead.COL_ACTIVE, key_File_AttendeeFile.get(Lead.COL_ACTIVE));
            key_File_AttendeeFile.remove(Lead.COL_ACTIVE);
        }
        if (key_File_AttendeeFile.containsKey(Lead.COL_ADDITIONAL_INFO_SYNCED)) {
            leadCV.put(Lead.COL_ADDITIONAL_INFO_SYNCED, key_File_AttendeeFile.get(Lead.COL_ADDITIONAL_INFO_SYNCED));
            key_File_AttendeeFile.remove(Lead.COL_ADDITIONAL_INFO_SYNCED);
        }
        if (key_File_AttendeeFile.containsKey(Lead.COL_PICTURE_URL)) {
            leadCV.put(Lead.COL_PICTURE_URL, key_File_AttendeeFile.get(Lead.COL_PICTURE_URL));
        }
        if (key_File_AttendeeFile.containsKey(Lead.COL_SEARCH)) {
            leadCV.put(Lead.COL_SEARCH, key_File_AttendeeFile.get(Lead.COL_SEARCH));
        }
    }

    /**
     * Runs inside the caller's transaction. An empty or null value deletes the extension row with
     * that key. Any other value inserts it, and CONFLICT_REPLACE replaces an existing row wherever
     * LeadDataExtension declares a matching uniqueness rule. If the map holds both badge_code and
     * badge_code_clear, both write the same key and HashMap iteration order decides which one
     * wins.
     */
    private static void updateLeadDataExtensions(SQLiteDatabase db, long serial, Map<String, String> attendeeSerials, int synchronized_field) {
        for (Map.Entry<String, String> entry : attendeeSerials.entrySet()) {
            ContentValues fileReferenceCV = new ContentValues();
            String key = entry.getKey();
            if (key.equals(DX_KEY_BADGE_CODE_CLEAR)) { key = COL_BADGE_CODE; }
            String value = entry.getValue();
            if (TextUtils.isEmpty(value)) {
                // delete rows that have no value
                String extensionWhere = "serial_ref = ? "
                        + "AND key = ? "
                        + "AND pid = ?";
                String[] extensionWhereArgs = new String[]{
                        Long.toString(serial), key, Model.getPid()
                };
                db.delete("LeadDataExtension", extensionWhere, extensionWhereArgs);
            } else {
                // insert or replace
                fileReferenceCV.put("serial_ref", serial);
                fileReferenceCV.put("key", key);
                fileReferenceCV.put("value", value);
                fileReferenceCV.put("synchronised", synchronized_field);
                fileReferenceCV.put("pid", Model.getPid());
                db.insertWithOnConflict("LeadDataExtension",
                        null,
                        fileReferenceCV,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

        }
    }

	/**
	 * SQLite's LIKE(X, Y) means Y LIKE X, so each term scores one match pattern against a name,
	 * and the weights add up. For example, with the term "ann", first name "Anna" and no search
	 * text, the prefix patterns give 140+75 and the contains patterns give 120+25, so bonus is
	 * 360. Only rows where the term appears somewhere in the first name, last name or search text
	 * are returned. Results are sorted by bonus, then by last name.
	 */
	public static Loader<Cursor> searchLeads(Context context, String searchTerm) {
        SqlQuery sqlQuery = new SqlQuery();
		// ?1 is the search term, bound as a parameter
		String sql = "SELECT _id, first_name, last_name, picture_url, "
			+ getDataExtensionSubquery("position") + ", " + getDataExtensionSubquery("company")
			+ " FROM ( SELECT *,"
			+ "    LIKE(?1, first_name) * 300 +"
			+ "    LIKE(?1, last_name) * 300 +"
			+ "    LIKE(?1 || '%', first_name) * 140 +"
			+ "    LIKE(?1 || '%', last_name) * 140 +"
			+ "    LIKE('%' || ?1 || '%', first_name) * 120 +"
			+ "    LIKE('%' || ?1 || '%', last_name) * 120 +"
			+ "    LIKE('%' || ?1, first_name) * 80 +"
			+ "    LIKE('%' || ?1, last_name) * 80 +"
			+ "    LIKE(?1 || '%', first_name) * 75 +"
			+ "    LIKE(?1 || '%', last_name) * 75 +"
			+ "    LIKE('%' || ?1, first_name) * 50 +"
			+ "    LIKE('%' || ?1, last_name) * 50 +"
			+ "    LIKE('%' || ?1 || '%', first_name) * 25 +"
			+ "    LIKE('%' || ?1 || '%', last_name) * 25 +"
			+ "    LIKE('%' || ?1 || '%', IFNULL(search,'')) * 50 + 0 AS bonus "
			+ " FROM  Lead WHERE active = 1 AND pid = ?2 AND ((first_name LIKE ('%' || ?1 || '%'))"
			+ " OR (last_name LIKE ('%' || ?1 || '%'))"
			+ "  OR (search LIKE ('%' || ?1 || '%'))) ) "
			+ " AS l ORDER BY bonus desc, last_name asc";
		sqlQuery.sqlAppend( sql );
		// ?1 is reused throughout the SQL, so it is bound once. String.valueOf turns a null term
		// into the text "null".
		sqlQuery.sqlArgsAppend( String.valueOf( searchTerm ) );
		sqlQuery.sqlArgsAppend( Model.getPid() );
		return new SqlCursorLoader( context, sqlQuery, getDb() );
	}
    
    /**
     * Soft delete: rows stay in the table with active 0 and synchronised 0, so they disappear from
     * every active-only query. Afterwards the matching aux_attendee_data rows are deleted from the
     * UserData database, outside the transaction.
     */
    public static void deleteLeads(Context context, long[] serials) {
        SQLiteDatabase db = getDb();
        try {
            db.beginTransaction();
            for (Long serial : serials) {
                ContentValues cv = new ContentValues();
                cv.put(Lead.COL_ACTIVE, 0);
                cv.put(Lead.COL_SYNCHRONISED, 0);
                String where = Lead.COL_ID + " = ?";
                String[] args = new String[] { Long.toString(serial) };
                db.update(Lead.TABLE_NAME, cv, where, args);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "deleteLeads", e);
        } finally {
            db.endTransaction();
        }

        UserData db2 = UserData.getInstance();
        for (long serialRef : serials)  {
			// delete any additional info related to the lead
			String table1 = "aux_attendee_data";
            String where2 = "serial_ref = ?";
            String[] args2 = {serialRef + ""};
            db2.getdb().delete(table1, where2, args2);
        }
    }

    private static final String EXPORT_CSV_FILE_NAME = "leads.csv";
	
	/**
	 * A null serials array exports every active lead of the current pid.
	 */
	public static void exportAllLeads(Activity activity) {
		exportLeads(activity, null);
	}

    /**
     * Writes a header row and one row per active lead to leads.csv in the app cache folder, then
     * sends it with an ACTION_SEND text/csv intent. The first five columns are fixed; after them
     * comes one column per lead details display that has a non-empty extension key. Each row's
     * extension values follow that same column order.
     */
    public static void exportLeads(Activity activity, long[] serials) {
        BufferedWriter csvWriter = null;
        try {
            File output = new File(Model.getAppCacheFolder(activity), EXPORT_CSV_FILE_NAME);
            csvWriter = new BufferedWriter(new FileWriter(output));
            String id = "Id";
            appendCsvValue(csvWriter, id);
            String fn = "First Name";
            appendCsvValue(csvWriter, fn);
            String ln = "Last Name";
            appendCsvValue(csvWriter, ln);
            String picture = "Picture";
            appendCsvValue(csvWriter, picture);
            String metOn = "Met On";
            appendCsvValue(csvWriter, metOn);
            // get details big for export table

            Cursor cursor = DetailsDisplay.getDetailsDisplaysForTypeCursor(activity,
                                                                            "lg",
                true);

            // A LinkedHashMap keeps the details displays in cursor order, so the header labels and
            // each lead's values stay aligned.
            Map<String, String> big_details_cols = new LinkedHashMap<String, String>(cursor.getCount());
            while (cursor.moveToNext()) {
                String ex_key = cursor.getString(3);
                String options_json = cursor.getString(4);
                if (!TextUtils.isEmpty(ex_key)) {
                    big_details_cols.put(ex_key, options_json);
                    // TODO Use real label
                    String titleText = cursor.getString(1);
                    if ( !TextUtils.isEmpty(options_json) ) {
                        try {
                            JSONObject options = new JSONObject(options_json);
                            // The label prefers subtitle_txt, then title_txt from the options
                            // JSON, then the display's own title column. Invalid JSON is logged
                            // and keeps the title column.
                            titleText = options.optString("subtitle_txt",
                                    options.optString("title_txt", titleText)
                            );
                        } catch ( JSONException e ) {
                            Log.e(TAG, "exportLeads", e);
                        }
                    }
                    appendCsvValue(csvWriter, titleText);
                }
            }
            csvWriter.newLine();
            // basic lead
            String[] leadProjection = new String[] {
                    Lead.COL_ID, Lead.COL_FIRST_NAME, Lead.COL_LAST_NAME, Lead.COL_PICTURE_URL, Lead.COL_TIMESTAMP
            };

            String leadSelection = Lead.COL_PID + " = ? AND " + Lead.COL_ACTIVE + " = 1";
            if (serials != null) {
                // Restricts the export to the given ids by writing them as a quoted IN list, e.g.
                // {3, 7} becomes IN ('3','7').
                leadSelection += " AND " + Lead.COL_ID + " IN ('" + TextUtils.join("','",
                                                                                    Util.longArrayToStringArray(
                                                                                                serials)) + "')";
            }
            String[] leadSelectionArgs = new String[] { Model.getPid() };
            String leadSort = Lead.COL_ID + " ASC";
            SQLiteDatabase db = getDb();
            Cursor leadCursor = db.query(Lead.TABLE_NAME,
                    leadProjection,
                    leadSelection,
                    leadSelectionArgs,
                    null,
                    null,
                    leadSort);

            // lead data extensions
            String[] leadDxProjection = new String[] {
                    "key", "value"
            };
            String leadDxSelection = "pid = ? AND "
                    + "serial_ref = ?";
            while (leadCursor.moveToNext()) {
                // basic lead
                id = Long.toString(leadCursor.getLong(0));
                appendCsvValue(csvWriter, id);
                fn = leadCursor.getString(1);
                appendCsvValue(csvWriter, fn);
                ln = leadCursor.getString(2);
                appendCsvValue(csvWriter, ln);
                picture = leadCursor.getString(3);
                appendCsvValue(csvWriter, picture);
                String timeStamp_iso = leadCursor.getString(4);
                // The export format for the met-on date comes from the
                // CONFIG_lead_gen_details_met_on_format setting.
                SimpleDateFormat sdf = new SimpleDateFormat(Settings.getString("CONFIG_lead_gen_details_met_on_format"));
                timeStamp_iso = sdf.format(DateUtil.datetime_from_utc(timeStamp_iso));
                appendCsvValue(csvWriter, timeStamp_iso);

                //Lead dx
                String[] leadDxSelectionArgs = new String[] {
                        Model.getPid(), Long.toString(leadCursor.getLong(0))
                };
                Cursor leadDxCursor = db.query("LeadDataExtension",
                        leadDxProjection,
                        leadDxSelection,
                        leadDxSelectionArgs,
                        null,
                        null,
                        null);
                Map<String, String> attendeeDxMap = new HashMap<>(leadDxCursor.getCount());
                while (leadDxCursor.moveToNext()) {
                    attendeeDxMap.put(leadDxCursor.getString(0), leadDxCursor.getString(1));
                }
                leadDxCursor.close();

                for (Map.Entry<String, String> entry: big_details_cols.entrySet()) {
                    String key = entry.getKey();
                    String options_json = entry.getValue();
                    // A lead without a value for this column gets an empty quoted field, which
                    // keeps the columns aligned.
                    String value = attendeeDxMap.get(key);
                    appendCsvValue(csvWriter, value);
                }
                csvWriter.newLine();
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(output));
            activity.startActivity(shareIntent);
        } catch (IOException e) {
            Log.e(TAG, "Error while exporting leads", e);
        } finally {
            if (csvWriter != null) {
                try {
                    csvWriter.flush();
                    csvWriter.close();
                } catch (IOException e) {
                    Log.e(TAG,
                          "Error while closing the leads csv export file",
                          e);
                }
            }
        }
    }

	@Override
	public Cursor getAllDataExtensionsCursor(Context context) {
        SqlQuery sqlQuery = getAllDataExtensionsSqlQuery();
		return getDb().rawQuery( sqlQuery.getSql(), sqlQuery.getSqlArgs() );
	}
	
	/**
	 * Selects key, value and serial_ref for this lead and the current pid, with arguments bound in
	 * that placeholder order.
	 */
	protected SqlQuery getAllDataExtensionsSqlQuery() {
		SqlQuery sqlQuery = new SqlQuery();
		final String sql = "SELECT key, value" 
			+ ", serial_ref"
			+ " FROM LeadDataExtension"
			+ " WHERE pid = ?"
			+ " AND serial_ref = ?";
		sqlQuery.sqlAppend(sql);
		sqlQuery.sqlArgsAppend(Model.getPid());
		sqlQuery.sqlArgsAppend(Integer.toString( serial() ));
		return sqlQuery;
	}
	
	/**
	 * Quotes every field, doubles any embedded quotes and follows each field with a comma, so each
	 * row also ends with a comma. For example, say "hi" is written as "say ""hi""", and null is
	 * written as "",.
	 */
	private static void appendCsvValue(BufferedWriter csvWriter, String value) throws IOException {
		csvWriter.append("\"")
		.append(value == null ? "" : value.replace("\"", "\"\""))
		.append("\"").append(",");
	}
}
