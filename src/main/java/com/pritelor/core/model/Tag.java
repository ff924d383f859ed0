/*
 * Represents rows of the "tag" table read through the database from getDb. createWithUid shares
 * instances through the store cache under type name "t", and hydrate lazily loads a tag's name by
 * its serial the first time it is needed. cursorForFilters assembles one SELECT of tag serials
 * from separate FROM, JOIN, WHERE, ORDER BY and LIMIT pieces, with optional attendee filtering and
 * search ranking. hasTagInDb and uidForTagName run single direct queries.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.ArrayList;

public class Tag extends AttendeeDBObject {
    private static final String TAG = "db.Tag";
    private static final String TABLE_NAME = "tag";

    @NonNull @Override
    public DataObject createWithUid(@Nullable String uid) {
        // With a store, the cached object for this uid and type "t" is reused; a new one with a
        // uid is cached so later calls return the same instance. A null uid yields an uncached
        // object already marked hydrated, so hydrate never queries with a null serial. Without a
        // store, every call builds a fresh object.
        DataObject result;
        Store store = getStore();
        if (null != store) {
            result = store.getCachedObject(uid, getDbTypeName());
            if (null == result) {
                result = new Tag(uid);
                if (null != uid) {
                    store.setCachedObject(result);
                } else {
                    result.mHydrated = true;
                }
            }
        } else {
            result = new Tag(uid);
        }
        return result;
    }

    protected Tag(String uid) {
        super(uid);
    }

    /**
     * Returns the helper object for this type
     */
    @NonNull public static DataObject helper() {
        return DataObject.helper(Tag.class);
    }

    @Override @Nullable public String   getDbTableName() {
        return TABLE_NAME;
    }

    @Override @Nullable public String   getDbTypeName() {
        return "t";
    }

    @Override public boolean            existsInDb(String uid) {
        SqliteDB db = getDb();
        // True only when a database exists and the serial lookup returns a non-null value.
        return (null != db) &&
                (db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE serial = ?", uid) != null);
    }

    /**
     * Loads at most once: mValid is reset and set true only when a row is found, and mHydrated is
     * set even after a missing database or a query error, so failures are not retried.
     */
    @Override protected void            hydrate() {
        if (!mHydrated) {
            mValid = false;
            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            } else {
                String table = this.getDbTableName();
                String sql = "SELECT tag";
                sql += " FROM " + table + " WHERE serial = ?";
                Cursor cursor = null;
                try {
                    cursor = db.query(sql, mUid);
                    // Only the first matching row is read; a null tag column leaves the name null.
                    if (cursor.moveToNext()) {
                        mName = SqliteDB.string(cursor, 0, null);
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
     * Static, so it reaches the attendee database through Model rather than getDb. It counts link
     * rows whose tag still exists, so links to deleted tags give false.
     */
    public static boolean hasTagInDb() {
        SqliteDB db = Model.sharedInstance().getAttendeeDb();
        int num = (null == db) ? 0 : db.getInt("SELECT COUNT(*) FROM attendee_tag_links, tag WHERE attendee_tag_links.tag = tag.serial");
        return (num > 0);
    }

    /**
     * Return a tag's UID given its name
     * @param tagName - name string
     * @return tag uid or null if not found
     */
    @Nullable
    public String uidForTagName(@Nullable String tagName) {
        String result = null;
        SqliteDB db = getDb();
        if (null != db) {
            // Exact match on the tag column; with no database or no match the result is null.
            result = db.getString("SELECT serial FROM tag WHERE tag = ?", tagName);
        }
        return result;
    }

    @Override @Nullable protected Cursor    cursorForFilters(@Nullable FilterSet fs, DataObject.Sort sort, DataObject.Section section) {
        SqliteDB db = getDb();
        Cursor cursor = null;

        try {
            if (null != db) {
                String table = this.getDbTableName();

                String sql = "SELECT DISTINCT t.serial";
                String from = "";
                String join = "";
                String where = "";
                String orderBy = "";
                String limit = "";

                ArrayList<Object>     args = new ArrayList<>();

                // These sections are only logged; none of them changes the query.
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
                from += " FROM " + table + " AS t";

                // Figure out WHERE clause
                if (fs != null) {
                    DataObject attendee = fs.attendee;
                    if (null != attendee) {
                        // A real attendee limits results to tags linked to that uid; any other
                        // attendee object limits them to tags with at least one link. The WHERE
                        // test on atl makes the LEFT JOIN act as an inner join, and DISTINCT
                        // collapses tags with several links.
                        if (attendee.isReal()) {
                            join += " LEFT JOIN attendee_tag_links AS atl ON t.serial = atl.tag";
                            where += (where.length() == 0) ? " WHERE" : " AND";
                            where += " atl.attendee = ?";
                            args.add(attendee.getUid());
                        } else {
                            join += " LEFT JOIN attendee_tag_links AS atl ON t.serial = atl.tag";
                            where += (where.length() == 0) ? " WHERE" : " AND";
                            where += " atl.attendee IS NOT NULL";
                        }
                    }

                    String search = fs.search;
                    if ((search != null) && (search.length() > 0)) {
                        sql += ", bonus";
                        // Replaces FROM with a subquery that scores each tag: SQLite's
                        // LIKE(pattern, tag) gives 1 or 0, weighted 300 exact, 140 leading word,
                        // 120 inner word, 80 trailing word, 75 prefix, 50 suffix, 25 contained.
                        // Searching "red" on "red wine" scores 140 + 75 + 25 = 240.
                        from = " FROM (SELECT t2.serial, t2.tag,"
                                + " LIKE(?, t2.tag) * 300"
                                + " + LIKE(?, t2.tag) * 140"
                                + " + LIKE(?, t2.tag) * 120"
                                + " + LIKE(?, t2.tag) * 80"
                                + " + LIKE(?, t2.tag) * 75"
                                + " + LIKE(?, t2.tag) * 50"
                                + " + LIKE(?, t2.tag) * 25"
                                + " + 0 AS bonus FROM tag AS t2 WHERE ((t2.tag LIKE ?))) AS t";
                        // The first seven patterns feed the weights in order; the eighth feeds the
                        // WHERE, so only tags containing the search text are returned.
                        String[] patterns = { search, search + " %", "% " + search + " %", "% " + search,
                                search + "%", "%" + search, "%" + search + "%", "%" + search + "%" };
                        for (int i = 0; i < patterns.length; i++) {
                            // Inserted at the front because the subquery's placeholders come
                            // before the attendee placeholder in the final SQL; an attendee uid
                            // added earlier moves to position 8.
                            args.add(i, patterns[i]);
                        }
                        orderBy += " ORDER BY t.bonus DESC";
                        limit += " LIMIT 30";
                    }

                    // A positive fs.limit replaces any limit, including the search default of 30.
                    if (fs.limit > 0) {
                        limit = " LIMIT " + Integer.toString(fs.limit);
                    }
                }

                // Figure out ORDER BY clause
                switch (sort) {
                    case SORT_NAME:
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        orderBy += " t.tag COLLATE NOCASE, t.serial";
                        break;
                    case SORT_DEFAULT:
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        orderBy += " t.tag COLLATE NOCASE, t.serial";
                        break;

                    case SORT_DATE:
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }

                // The pieces must join in this order so the placeholders line up with args.
                sql += from;
                sql += join;
                sql += where;
                sql += orderBy;
                sql += limit;
                cursor = db.query(sql, args);
            }
        } catch (Exception e) {
            // Any error is logged and null is returned, as it is when there is no database.
            Log.e(this, Log.currentMethodName(), e);
        }

        return cursor;
    }
}
