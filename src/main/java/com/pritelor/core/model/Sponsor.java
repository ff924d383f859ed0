/*
 * Loads a sponsor row from the SQLite sponsor table and builds filtered, sorted queries over
 * sponsors. hydrate runs once, on first use of getPictureUrl or getLinkUrl, and fills the name,
 * logo and visit link from the title, logo_url and visit_url columns, passing the two urls through
 * StringUtil checks. cursorForFilters builds a SELECT DISTINCT serial query. When the filter names
 * a real parent, schedule, index or venue object, it reads through that object's sponsor link
 * table. It orders by name index and/or sort order and title.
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

public class Sponsor extends ScheduleDBObject {

    // ivars
    private static final String TAG = "eb.Sponsor";
    private static final String TABLE_NAME = "sponsor";
    private String mLinkUrl;

    // static singleton helper
    @NonNull
    public static DataObject helper() {
        return helper(Sponsor.class);
    }

    // override generator
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        Store store = getStore();
        DataObject obj;
        if (null != store) {
            // Reuses a cached Sponsor under the "s" type name; a new object is cached only when it
            // has a uid, while a null uid is marked hydrated so it never queries.
            obj = store.getCachedObject(uid, this.getDbTypeName());
            if (null == obj) {
                obj = new Sponsor(uid);
                if (null != uid) {                  // cache
                    store.setCachedObject(obj);
                } else {                            // prepopulated
                    obj.mHydrated = true;
                }
            }
        } else {
            obj = new Sponsor(uid);
        }
        return obj;
    }

    protected Sponsor(String uid) {
        super(uid);
    }

    // subclass hooks
    @Nullable
    @Override
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Nullable
    public String getDbTypeName() {
        return "s";
    }

    protected void hydrate() {
        if (!mHydrated) {

            // query
            mValid = false;

            SqliteDB db = getDb();
            if (null == db) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
                return;
            }

            String tableName = getDbTableName();
            String sql = "SELECT title, logo_url, visit_url";
            sql += " FROM " + tableName + " WHERE serial = ?";

            Cursor cursor = null;
            try {
                cursor = db.query(sql, mUid);
                // Columns are read by position in SELECT order: title into mName, then logo_url,
                // then visit_url.
                if (cursor.moveToNext()) {
                    int col = 0;
                    mName = SqliteDB.string(cursor, col++, null);
                    // Stored values that fail StringUtil's checks are turned into whatever those
                    // helpers return instead of being stored as is.
                    mPictureUrl = StringUtil.validHttpUrlOrKey(cursor.getString(col++));
                    mLinkUrl = StringUtil.validDeepLinkUrl(cursor.getString(col));
                    mValid = true;
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (null != cursor) {
                    try {
                        cursor.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }
            // Set even after a failed query or a missing row, so the lookup is never repeated and
            // mValid tells whether a row was read.
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mPictureUrl;
    }

    @Override
    @Nullable
    public String getLinkUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mLinkUrl;
    }

    // -----------------------------------------------------------------------------------------------
    // search
    // -----------------------------------------------------------------------------------------------

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters,
                                      DataObject.Sort sort,
                                      DataObject.Section section) {
        Cursor cursor = null;


        SqliteDB db = getDb();
        try {
            if (null != db) {
                String tableName = getDbTableName();

                // fields
                String fields = "SELECT DISTINCT s.serial";

                // flags, joins, where clause
                String where = "";
                String joins = "";
                String from = " FROM " + tableName + " AS s";
                String order = "";
                ArrayList<Object> args = new ArrayList<>();

                // process section
                switch (section) {
                    // Name-index sections add name_index to the selected fields and make it the
                    // first ordering key; with DISTINCT, rows are then distinct on serial and
                    // name_index together.
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                        fields += ", s.name_index";
                        order += " ORDER BY s.name_index";
                        break;
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        // These sections are only logged; the query is still built without
                        // grouping columns.
                        Log.e(this,"Unsupported section " + section);
                        break;
                }

                // process filter
                if (null != filters) {
                    // what type of filter?
                    DataObject obj = filters.parentObj;
                    // The first non-null of parentObj, schedule, index and venue is used; if that
                    // object is not real, no link filter is applied, even when a later one is
                    // real.
                    if (null == obj) obj = filters.schedule;
                    if (null == obj) obj = filters.index;
                    if (null == obj) obj = filters.venue;

                    if (null != obj && obj.isReal()) {
                        // The link table name comes from the object's table name: a venue table
                        // named venue gives sponsor_venue_links, joined on sl.sponsor and filtered
                        // by sl.venue. The sponsor alias s is kept so the selected fields still
                        // resolve.
                        from =
                                (" FROM sponsor_" + obj.getDbTableName() + "_links AS sl LEFT JOIN sponsor AS s ON sl.sponsor = s.serial");

                        where += (where.length() == 0) ? " WHERE" : " AND";
                        where += " sl." + obj.getDbTableName() + " = ?";
                        args.add(obj.getUid());
                    }
                }

                // process sort
                switch (sort) {
                    case SORT_DATE:
                    case SORT_TIME_FROM_NOW:
                    case SORT_DISTANCE:
                        Log.e(this,"Unsupported sort " + sort);
                        break;
                    case SORT_NAME:
                    case SORT_DEFAULT:
                        // Appends to any section ordering, so the default section with the default
                        // sort gives ORDER BY s.name_index, s.sort_order, s.title COLLATE NOCASE,
                        // s.serial.
                        order += (order.length() > 0) ? "," : " ORDER BY";
                        order += " s.sort_order, s.title COLLATE NOCASE, s.serial";
                        break;
                    default:
                }

                // Clauses are joined in SQL order: fields, from, joins, where, order.
                fields += from;
                fields += joins;
                fields += where;
                fields += order;

                // args are bound to the ? placeholders in order, here at most the filter object's
                // uid.
                cursor = db.query(fields, args);


            }
        } catch(Exception e) {
            // A null sort or section throws inside this try when it reaches its switch, so like
            // any query error it is logged and null is returned.
            Log.e(this,Log.currentMethodName(),e);
        }

        // Null when there is no database or the query failed.
        return cursor;
    }

}
