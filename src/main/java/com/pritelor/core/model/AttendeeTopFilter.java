/*
 * Loads the attendee schedule's top filters from the attendee_top_filter table and turns them into
 * cached objects. Static helpers run an ordered query for every top filter's serial, and they map
 * between a filter's uid and its position in that list. Each object reads its name and picture URL
 * lazily: hydrate runs once on first access and marks the object hydrated even when the load
 * fails. Instances come from createWithUid, which reuses the store cache keyed by uid and the
 * "atf" type name.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;

/**
 * Top filter for an attendee schedule.
 *
 */
public class AttendeeTopFilter extends AttendeeDBObject {
    private static final String TAG = "eb.AttendeeTopFilter";
    private static final String TABLE_NAME = "attendee_top_filter";

    /**
     * Returns the cached instance for this uid and type when a store exists. Otherwise it builds a
     * new one, and only non-null uids are cached. A null-uid object is marked hydrated at once, so
     * hydrate never runs a query for a missing serial. With no store, every call returns a fresh,
     * uncached object.
     */
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        Store store = getStore();
        DataObject obj;
        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());

            if (obj == null) {
                obj = new AttendeeTopFilter(uid);

                if (uid != null) {
                    store.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }

        } else {
            obj = new AttendeeTopFilter(uid);
        }

        return obj;
    }

    protected AttendeeTopFilter(String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(AttendeeTopFilter.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        // Type key for the store cache. It is separate from the SQL table alias, even though both
        // read "atf".
        return "atf";
    }

    /**
     * Runs cursorForFilters with no filters, the default sort and SECTION_NONE. The result is
     * ordered by sort_order, then case-insensitive name, then serial. It is never null, because
     * listForCursor returns an empty array when the cursor is null.
     */
    @NonNull
    public static DataObject[] topFilters() {
        return AttendeeTopFilter.helper().listForFilters(null, Sort.SORT_DEFAULT);
    }

    /**
     * Re-queries the list on every call. A uid that is not found, or an empty list, yields 0, so
     * an unknown uid falls back to the first filter's position.
     */
    public static int indexOfTopFilterUid(String uid) {
        DataObject[] topFilters = AttendeeTopFilter.topFilters();
        for (int i = 0; i < topFilters.length; ++i) {
            if (StringUtil.nullOrEmptyEquals(topFilters[i].getUid(), uid)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Expects i >= 0; only the upper bound is checked, and any index past the end returns null.
     * Each call re-queries the list.
     */
    @Nullable
    public static String uidOfTopFilterIndex(int i) {
        DataObject[] topFilters = AttendeeTopFilter.topFilters();
        return i < topFilters.length ? topFilters[i].getUid() : null;
    }

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            // Cleared first, so it stays false unless a row is actually read.
            mValid = false;

            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                // Marked hydrated even without a database, so later getters do not retry the load.
                mHydrated = true;
                return;
            }

            String tableName = getDbTableName();

            String sql = "SELECT name, picture_url";
            sql += " FROM " + tableName + " WHERE serial = ?";

            Cursor cursor = null;
            try {
                // The serial column is matched against this object's uid, and only the first row
                // is read.
                cursor = db.query(sql, mUid);
                if (cursor.moveToNext()) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(cursor, 1, null));
                    mValid = true;
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }

            // Set even after an exception, so a failed load is not retried and the object stays
            // invalid.
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        // Lazy load: the first read of the picture URL triggers the single database fetch.
        if (!mHydrated) {
            hydrate();
        }

        return mPictureUrl;
    }

    /**
     * Builds a query that returns the distinct serial in column 0, which the lister reads as each
     * row's uid. The filters are not used, and the parameter list stays empty. It returns null
     * when there is no database or the query throws, and callers turn that into an empty result.
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section tableSection) {
        SqliteDB db = getDb();
        try {
            if (db == null) {
                return null;
            }

            String tableName = getDbTableName();

            String sql = "SELECT DISTINCT atf.serial";
            String where = "";
            String joinsToAdd = "";
            String join = " FROM " + tableName + " AS atf";
            String sortBy = "";
            ArrayList<Object> parameters = new ArrayList<Object>();

            // The listed sections only log an error. SECTION_NONE, which listForFilters passes,
            // reaches the default case silently, and no section column is added either way.
            switch (tableSection) {
                case SECTION_DEFAULT:
                case SECTION_NAME_INDEX:
                case SECTION_NAME_INDEX_FIRST_LETTER:
                case SECTION_ENTITY_NAME:
                case SECTION_WHATSON:
                    Log.e(this, "Unsupported section " + tableSection);
                    break;
                default:
                    break;
            }

            switch (sort) {
                case SORT_DEFAULT:
                case SORT_NAME:
                    sortBy += " ORDER BY atf.sort_order, atf.name COLLATE NOCASE, atf.serial";
                    break;
                case SORT_DATE:
                case SORT_DISTANCE:
                case SORT_TIME_FROM_NOW:
                    // These sorts log an error and leave the query without an ORDER BY, so rows
                    // come back in database order.
                    Log.e(this, "Unsupported sort " + sort);
                    break;
                default:
                    break;
            }

            sql += join;
            sql += joinsToAdd;
            sql += where;
            sql += sortBy;

            return db.query(sql, parameters);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
            return null;
        }
    }
}
