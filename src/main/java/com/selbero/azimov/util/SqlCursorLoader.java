/*
 * Loads a Cursor on a background thread straight from a SQLCipher database, either from a raw SQL
 * string with arguments or from a table query built from a projection, a selection and a sort
 * order. loadInBackground chooses the mode by whether mSql is set, and it registers an observer on
 * each new cursor so that a content change forces a reload.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.AttendeeApi;

import net.hockeyapp.android.CrashManager;
import net.sqlcipher.database.SQLiteDatabase;

public class SqlCursorLoader extends CursorLoader {

    private String mSql;
    
    private String mTableName;
    
    private SQLiteDatabase mDb;
    
    /**
     * There is one observer per loader, and a change reported on the cursor makes the loader load
     * again.
     */
    private Loader<Cursor>.ForceLoadContentObserver mCursorObserver = new Loader.ForceLoadContentObserver();
    
    private boolean mDistinct;
    
    private String mLimit;
    
    public SqlCursorLoader(Context ctx, SqlQuery sqlquery) {
        this(ctx, Database.getDB(ctx).getSQLiteDatabase(), sqlquery.getSql(), sqlquery.getSqlArgs());
    }
    
    public SqlCursorLoader(Context ctx, SqlQuery sqlquery, SQLiteDatabase db) {
        this(ctx, db, sqlquery.getSql(), sqlquery.getSqlArgs());
    }
    
    /**
     * Raw SQL loader
     */
    public SqlCursorLoader(Context ctx, SQLiteDatabase db, String sql, String[] sqlArgs) {
        // No content URI is passed, since queries go to mDb and not to a ContentResolver; the
        // arguments are kept as the inherited selection args.
        super(ctx);
        
        mSql = sql;
        mDb = db;
        
        setSelectionArgs(sqlArgs);
    }

    /**
     * Table name Loader
     */
    public SqlCursorLoader(Context context, SQLiteDatabase db, String tableName, String[] columns, String selection, String[] selectionArgs,
            String sortOrder) {
    	super(context, null, columns, selection, selectionArgs, sortOrder);
    	
    	mDb = db;
    	mTableName = tableName;
    }
    
    public SqlCursorLoader(Context context, SQLiteDatabase db, boolean distinct, String tableName, String[] columns, String selection, String[] selectionArgs,
            String sortOrder, String limit) {
    	this(context, db, tableName, columns, selection, selectionArgs, sortOrder);
    	
    	mDistinct = distinct;
    	mLimit = limit;
    }
    
    /**
     * Returns a loader whose cursor has no rows.
     */
    public static SqlCursorLoader emptyLoader(Context ctx) {
    	SqlQuery sqlquery = new SqlQuery();
    	// WHERE 0 is always false, so the cursor has no rows but still has the _id column that
    	// CursorAdapter needs.
    	sqlquery.sqlAppend("SELECT 1 AS _id WHERE 0");
    	
    	return new SqlCursorLoader(ctx, sqlquery);
    }
    
    @Override
    public Cursor loadInBackground() {
        Cursor c = null;
        
        // A null or closed database gives a null cursor.
        if(mDb != null && mDb.isOpen()) {
            
            if(mSql != null) {
                try {
                	 c = mDb.rawQuery(mSql, getSelectionArgs());	
				} catch (Exception e) {
					e.printStackTrace();
					
					Context ctx = Controller.getContext();
                    CrashManager.attendeeDbAttached = SqliteDB.isDatabaseAttached(Database.getDB(ctx), "attendees", null);
                    CrashManager.attendeeTableExist = AttendeeApi.getInstance().tableExists(ctx, "attendees", "attendee");
                    CrashManager.attendeeDbSize = AttendeeApi.getInstance().getDbSize(ctx);
					
					CrashManager.writeCrashLog(ctx, e.getMessage());
				}
                
            } else {
                c = mDb.query(mDistinct, mTableName, getProjection(), getSelection(), getSelectionArgs(), null, null, getSortOrder(), mLimit);
            }
            if (c != null) {
                // Ensure the cursor window is filled
                c.getCount();
                c.registerContentObserver(mCursorObserver);
            }
        }
        
        return c;
    }
}
