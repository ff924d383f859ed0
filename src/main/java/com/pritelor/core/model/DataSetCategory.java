/*
 * Persists data set categories in the data_set_category table of the master store and exposes each
 * one as a lazily loaded model object. migrate creates the table when it is absent, and
 * createWithUid hands out one cached instance per uid from the store. The getters call hydrate on
 * first use, which reads the name, child count and picture URL from the row. updateWithJso merges
 * server JSON into those fields and, only when one differs, writes the row back through save and
 * notifies listeners. cursorForFilters builds a query of uids ordered by name for list display.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class DataSetCategory extends DataObject {
    private static final String TAG = "eb.DataSetCategory";
    
    // Database
    private static final String TABLE_NAME = "data_set_category";
    /**
     * Runs only when the table is absent, so repeated calls leave an existing table and its rows
     * untouched; any failure is logged, not rethrown. uid is the primary key, which lets save use
     * REPLACE INTO as an insert-or-update.
     */
    static void migrate(final Store db) {
        try {
            if (!db.tableExists(TABLE_NAME)) {
                final StringBuilder sb = new StringBuilder();
                sb.append( "CREATE TABLE " ).append(TABLE_NAME).append(" (");
                String columnDef = "uid           VARCHAR PRIMARY KEY NOT NULL,";
                sb.append( columnDef );
                columnDef = "name          VARCHAR DEFAULT NULL,";
                sb.append( columnDef );
                columnDef = "child_count   INTEGER DEFAULT NULL,";
                sb.append( columnDef );
                columnDef = "picture_url   VARCHAR DEFAULT NULL)";
                sb.append( columnDef );
                final String executeSql = sb.toString();
                db.execute(executeSql);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }
    
    // Default DataObject helper
    protected DataSetCategory(@Nullable final String uid) {
        super(uid, Model.sharedInstance().getMasterStore());
    }
    
    @Override
    @NonNull public DataObject createWithUid(@Nullable final String uid) {
        final Store db = getStore();
        DataObject obj;
        if (db != null) {
            obj = db.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new DataSetCategory(uid);
                if (uid != null) {
                    db.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }
        } else {
            obj = new DataSetCategory(uid);
        }
        
        return obj;
    }
    
    @NonNull static public DataObject helper() {
        return helper( DataSetCategory.class );
    }
    
    // We cache some fields in memory
    private String mName;
    private int mChildCount;
    private String mPictureUrl;
    
    @Override
    @Nullable public String getDbTableName() {
        return TABLE_NAME;
    }
    
    @Override
    @Nullable public String getDbTypeName() {
        return "dsc";
    }
    
    @Override @Nullable public Store getStore() {
        return Model.sharedInstance().getMasterStore();
    }
    
    @Override public boolean existsInDb(@Nullable final String uid) {
        final Store db = getStore();
        // A null uid is always false; a uid equal to the model's loaded pid is true even with no
        // row; otherwise it needs a matching row in the master store.
        return uid != null && (uid.equals(Model.sharedInstance().getLoadedPid()) || db != null && db.getString( "SELECT uid FROM data_set_category WHERE uid = ?", uid ) != null);
    }

    @Override
    @Nullable public DataObject findByOriginalSerial(final @Nullable String originalSerial) {
        return null;
    }
    
    @Override
    protected void hydrate() {
        if (!mHydrated) {
            // mValid becomes true only after a row is read, so a missing row or a failed query
            // leaves the object hydrated but invalid, with default field values.
            mValid = false;
            final Store db = getStore();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                // Marked hydrated even without a store, so the getters do not retry on every call.
                mHydrated = true;
                return;
            }
            
            final String sql = "SELECT name, child_count, picture_url FROM " + TABLE_NAME + " WHERE uid = ?";
            Cursor c = null;
            try {
                c = db.query( sql, mUid );
                if (c.moveToNext()) {
                    // index walks the columns in the SELECT order: name, child_count, picture_url.
                    int index = 0;
                    mName = SqliteDB.string(c, index++, null);
                    mChildCount = SqliteDB.integer(c, index++);
                    // Normalised with validHttpUrlOrKey, as updateWithJso does, so its comparison
                    // sees values in the same form.
                    mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(c, index++, null));
                    // Valid
                    mValid = true;
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }
            // Set after the try as well, so a failed query is not retried on the next getter call.
            mHydrated = true;
        }
    }
    
    @Override
    @Nullable public String getName() {
        if (!mHydrated) {
            hydrate();
        }
        return mName;
    }
    
    @Override
    public int getChildCount() {
        if (!mHydrated) {
            hydrate();
        }
        return mChildCount;
    }
    
    @Override
    @Nullable public String getPictureUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mPictureUrl;
    }
    
    @Override
    @Nullable public String getCellSubtitle() {
        return null;
    }
    
    @Override
    public boolean getCellShowImage() {
        return true;
    }
    
    @Override
    public boolean getCellShowLeftImage() {
        return false;
    }
    
    @Override
    public boolean getCellShowTopRightImage() {
        return false;
    }
    
    @Override
    public int getCellTitleLines() {
        return 1;
    }
    
    @Override
    public void save() {
        final Store db = getStore();
        if (db != null) {
            try {
                if (mDeleted) {
                    // The instance leaves the cache before its row is deleted, so createWithUid
                    // stops handing back the deleted object.
                    db.removeCachedObject(this);
                    db.execute("DELETE FROM data_set_category WHERE uid = ?", getUid());
                } else {
                    // Make sure we've got all the stuff we've been caching
                    if (!mHydrated) {
                        // Hydrating first stops REPLACE INTO from overwriting stored columns with
                        // unloaded nulls and a zero count.
                        hydrate();
                    }
                    // Save it
                    db.execute("REPLACE INTO data_set_category( uid, name, child_count, picture_url ) VALUES ( ?, ?, ?, ? )",
                            getUid(), mName, mChildCount, mPictureUrl);
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }
    
    /**
     * Hydrates first so the JSON title, count and thumb_image are compared with the stored values.
     * Example: stored count 12 with identical JSON leaves changed false, so there is no save or
     * notify; a count of 13 gives one save and one notifyChanged, even if several fields differ.
     */
    public void updateWithJso( final JSONObject jso ) {
        boolean changed = false;
        if (!mHydrated) {
            hydrate();
        }
        String name = JsonUtil.nullString(jso, "title");
        if (!StringUtil.nullOrEmptyEquals(mName, name)) {
            changed = true;
            mName = name;
        }
        final int childCount = JsonUtil.nullInt(jso, "count");
        if (mChildCount != childCount) {
            changed = true;
            mChildCount = childCount;
        }
        String pictureUrl = StringUtil.validHttpUrlOrKey(JsonUtil.nullString(jso, "thumb_image"));
        if (!StringUtil.nullOrEmptyEquals(mPictureUrl, pictureUrl)) {
            changed = true;
            mPictureUrl = pictureUrl;
        }
        
        if (changed) {
            save();
            notifyChanged();
        }
    }
    
    @Override
    @Nullable protected Cursor cursorForFilters(@Nullable final FilterSet filters, final Sort sort, final Section section) {
        Cursor c = null;
        final Store db = getStore();
        try {
            if (db != null) {
                final String dbTableName = getDbTableName();
                
                String columns = "SELECT DISTINCT " + "dsc.uid";
                String from = " FROM " + dbTableName + " AS dsc";
                
                String joins = "";
                final ArrayList<Object> params = new ArrayList<Object>();
                
                String where = "";
                String orderBy = "";
                
                // 1. Section (any required filtering baked into where param)
                switch (section) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    {
                        // Name-based sections add the name column and a first, case-sensitive
                        // ordering by name.
                        columns += ", " + "dsc.name";
                        orderBy += " ORDER BY dsc.name";
                        break;
                    }
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;
                    default:
                        break;
                }
                
                // 2. Sort order (any filtering baked into where param)
                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                    {
                        // Extends the ORDER BY that a name-based section already started, or
                        // starts one.
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        orderBy += " " + "dsc.name" + " COLLATE NOCASE, dsc.uid";
                        break;
                    }
                    case SORT_DISTANCE:
                    case SORT_DATE:
                    case SORT_TIME_FROM_NOW:
                        // Unsupported sorts only log, so the rows keep any order the section step
                        // set.
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                    default:
                        break;
                }
                
                // Merge it all together
                final String sql = columns + from + joins + where + orderBy;
                c = db.query(sql, params);
            }
        } catch (final Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        // Null when there is no store or the query failed.
        return c;
    }
}
