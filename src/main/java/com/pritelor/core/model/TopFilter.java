/*
 * Represents rows of the "top_filter" table in the schedule database. createWithUid shares
 * instances through the store cache under type name "tf", and hydrate lazily loads name, color and
 * picture URL. cursorForFilters always lists every row in the stored sort order. The static
 * helpers use that list to map between a filter's position and its uid.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

public class TopFilter extends ScheduleDBObject {
    private static final String TAG = "eb.TopFilter";
    private static final String TABLE_NAME = "top_filter";

    @NonNull @Override
    public DataObject createWithUid(@Nullable String uid) {
        // Same caching as the other data objects: a cached uid is reused, a new uid is cached, and
        // a null uid yields an uncached object already marked hydrated.
        DataObject result;
        Store store = getStore();
        if (null != store) {
            result = store.getCachedObject(uid, getDbTypeName());
            if (null == result) {
                result = new TopFilter(uid);
                if (null != uid) {
                    store.setCachedObject(result);
                } else {
                    result.mHydrated = true;
                }
            }
        } else {
            result = new TopFilter(uid);
        }
        return result;
    }

    protected TopFilter(String uid) {
        super(uid);
    }

    /**
     * Returns the helper object for this type
     */
    @NonNull public static DataObject helper() {
        return DataObject.helper(TopFilter.class);
    }

    @Override @Nullable public String   getDbTableName() {
        return TABLE_NAME;
    }

    @Override @Nullable public String   getDbTypeName() {
        return "tf";
    }

    /**
     * Runs the full list query again on every call, without filters.
     */
    @NonNull public static DataObject[] topFilters() {
        return helper().listForFilters(null, Sort.SORT_DEFAULT);
    }

    /**
     * Compares uids with StringUtil.nullOrEmptyEquals; when nothing matches it returns 0, which is
     * the same as a match at the first position.
     */
    public static int     indexOfTopFilterUid(String uid) {
        DataObject[] plFilters = topFilters();
        for (int ii = 0; ii < plFilters.length; ++ii) {
            if (StringUtil.nullOrEmptyEquals(plFilters[ii].getUid(), uid)) {
                return ii;
            }
        }
        return 0;
    }

    @Nullable public static String  uidOfTopFilterIndex(int ix) {
        String result = null;

        DataObject[] plFilters = topFilters();
        // An index at or past the end of the list gives null.
        if (ix < plFilters.length) {
            result = plFilters[ix].getUid();
        }
        return result;
    }

    /**
     * Loads at most once; mHydrated is set even when there is no database or the query fails, and
     * mValid is true only when a row was found.
     */
    @Override protected void hydrate() {
        if (!mHydrated) {
            mValid = false;
            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            } else {
                String table = this.getDbTableName();
                String sql = "SELECT name, color, picture_url, picture_thumb_url";
                sql += " FROM " + table + " WHERE serial = ?";
                Cursor cursor = null;
                try {
                    cursor = db.query(sql, mUid);
                    if (cursor.moveToNext()) {
                        mName = SqliteDB.string(cursor, 0, null);
                        // The stored color text is parsed by ViewUtil.parseHexaColor with 0 passed
                        // as its second argument.
                        mColor = ViewUtil.parseHexaColor(SqliteDB.string(cursor, 1, null), 0);
                        // The stored picture URL is passed through StringUtil.validHttpUrlOrKey
                        // before being kept.
                        mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(cursor, 2, null));
                        mValid = true;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, Log.currentMethodName() + " " + sql, ex);
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (SQLiteException ex2) {
                            Log.e(TAG, Log.currentMethodName() + " close " + sql, ex2);
                        }
                    }
                }
                this.mHydrated = true;
            }
        }
    }

    /**
     * Triggers hydration on first use; until a row has been read the color keeps the field default
     * of 0.
     */
    public int getColor() { if (!mHydrated) hydrate(); return mColor; }

    private int         mColor;

    /**
     * The filter set is ignored, so every row is returned and args stays empty.
     */
    @Override @Nullable protected Cursor    cursorForFilters(@Nullable FilterSet fs, DataObject.Sort sort, DataObject.Section section) {
        SqliteDB db = getDb();
        Cursor cursor = null;

        try {
            if (null != db) {
                String table = this.getDbTableName();

                String sql = "SELECT DISTINCT tf.serial";
                String from = "";
                String join = "";
                String where = "";
                String orderBy = "";

                ArrayList<Object>     args = new ArrayList<>();

                switch (section) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;
                    default:
                        break;
                }
                // Figure out FROM clause
                from += " FROM " + table + " AS tf";

                // Figure out ORDER BY clause
                switch (sort) {
                    // Orders by sort_order, then case-insensitive name, then serial so ties
                    // resolve the same way each time; other sorts are only logged and leave the
                    // rows unordered.
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        orderBy += " ORDER BY tf.sort_order, tf.name COLLATE NOCASE, tf.serial";
                        break;

                    case SORT_DATE:
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }
                sql += from;
                sql += join;
                sql += where;
                sql += orderBy;
                cursor = db.query(sql, args);
            }
        } catch (Exception e) {
            // Errors are logged and null is returned, as it is when there is no database.
            Log.e(this, Log.currentMethodName(), e);
        }

        return cursor;
    }
}
