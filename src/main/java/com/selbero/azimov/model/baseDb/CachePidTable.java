package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.util.SqlCursorLoader;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached multi-event catalogue: table pid of persistentstorage.db.
 */
public class CachePidTable {

    private static final String TABLE_NAME = "pid";
    private static final String COL_PID = "pid";
    private static final String COL_FEATURED = "featured";
    private static final String COL_ACCESS_TIMESTAMP = "access_timestamp";

    /**
     * Orders in which the catalogue can be listed
     */
    public enum SORT {
        DATE("Date"), DISTANCE("Distance"), NAME("Name");

        private final String mDisplayName;

        SORT(String displayName) {
            mDisplayName = displayName;
        }

        public String getDisplayName() {
            return mDisplayName;
        }
    }

    private static CachePidTable sInstance;

    private final PersistentStorage mStorage;

    private CachePidTable(Context context) {
        mStorage = new PersistentStorage();
        mStorage.open(context.getApplicationContext());
    }

    public static synchronized CachePidTable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CachePidTable(context);
        }
        return sInstance;
    }

    private SQLiteDatabase getDb() {
        return mStorage.getdb();
    }

    /**
     * Replace the cached pids of one list (featured or not), keeping when each pid was last opened.
     *
     * @param featured 1 for the featured list, 0 for all events
     */
    public synchronized void refreshPids(List<Pid> pids, int featured) {
        SQLiteDatabase db = getDb();
        Map<String, String> accessTimes = new HashMap<String, String>();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COL_PID, COL_ACCESS_TIMESTAMP},
                COL_ACCESS_TIMESTAMP + " IS NOT NULL", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                accessTimes.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }

        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, COL_FEATURED + " = ?", new String[]{String.valueOf(featured)});
            for (Pid pid : pids) {
                ContentValues values = pid.toContentValues();
                values.put(COL_FEATURED, featured);
                values.put("search", TextUtils.join(" ", new String[]{nonNull(pid.getTitle()), nonNull(pid.getCity()),
                        nonNull(pid.getVenue()), nonNull(pid.getDescription())}).toLowerCase());
                values.put(COL_ACCESS_TIMESTAMP, accessTimes.get(pid.getId()));
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * @param featured 1 for the featured pids, 0 for all
     */
    public Cursor getCachedPidsAllCategories(Context context, int featured) {
        return getDb().query(TABLE_NAME, null, COL_FEATURED + " = ?", new String[]{String.valueOf(featured)},
                null, null, "time_start");
    }

    /**
     * @param category the catalogue category, -1 for all events
     * @param location where the distances are measured from, for {@link SORT#DISTANCE}
     * @return the cached pids of the category in the order
     */
    public Cursor getCachedPidsInCategory(int category, SORT sort, Location location) {
        // the featured pids are also among all pids: list each once
        String selection = COL_FEATURED + " = 0";
        String[] selectionArgs = null;
        if (category != -1) {
            selection += " AND category = ?";
            selectionArgs = new String[]{String.valueOf(category)};
        }
        String orderBy = "time_start";
        if (sort == SORT.NAME) {
            orderBy = "title COLLATE NOCASE";
        } else if (sort == SORT.DISTANCE) {
            // squared degrees, a degree of longitude shortened by the latitude; pids without a position last
            String dLat = "(gps_lat - " + location.getLatitude() + ")";
            String dLng = "((gps_lng - " + location.getLongitude() + ") * " + Math.cos(Math.toRadians(location.getLatitude())) + ")";
            orderBy = "IFNULL(gps_lat, '') = '', " + dLat + " * " + dLat + " + " + dLng + " * " + dLng;
        }
        return getDb().query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * @param myEvents the original ids of the user's events, as "(id1,id2,...)"
     * @return the user's events not over yet
     */
    public Cursor getCachedMyPidsLater(String myEvents, String orderBy) {
        return getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE original_code IN " + myEvents
                + " AND time_stop >= datetime('now') GROUP BY " + COL_PID + " ORDER BY " + orderBy, null);
    }

    /**
     * @param myEvents the original ids of the user's events, as "(id1,id2,...)"
     * @return the user's events that are over
     */
    public Cursor getCachedMyPidsThen(String myEvents, String orderBy) {
        return getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE original_code IN " + myEvents
                + " AND time_stop < datetime('now') GROUP BY " + COL_PID + " ORDER BY " + orderBy, null);
    }

    /**
     * @return the pids opened lately, latest first
     */
    public Cursor getRecentPids() {
        return getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COL_ACCESS_TIMESTAMP + " IS NOT NULL"
                + " GROUP BY " + COL_PID + " ORDER BY " + COL_ACCESS_TIMESTAMP + " DESC", null);
    }

    public void updatePidAccessTime(String pid) {
        getDb().execSQL("UPDATE " + TABLE_NAME + " SET " + COL_ACCESS_TIMESTAMP + " = CURRENT_TIMESTAMP WHERE "
                + COL_PID + " = ?", new Object[]{pid});
    }

    public void removePidAccessTime(String pid) {
        ContentValues values = new ContentValues();
        values.putNull(COL_ACCESS_TIMESTAMP);
        getDb().update(TABLE_NAME, values, COL_PID + " = ?", new String[]{pid});
    }

    /**
     * @return a loader of the pids matching the search text
     */
    public SqlCursorLoader pidCursorLoader(Context context, String search) {
        // the featured pids are also among all pids: list each once
        String selection = COL_FEATURED + " = 0";
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(search)) {
            selection += " AND search LIKE ?";
            selectionArgs = new String[]{"%" + search.toLowerCase() + "%"};
        }
        return new SqlCursorLoader(context, getDb(), TABLE_NAME, null, selection, selectionArgs,
                "title COLLATE NOCASE");
    }

    /**
     * @return the column of the cached pid, or null
     */
    public String getStringFromPid(String pid, String column) {
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{column}, COL_PID + " = ?", new String[]{pid},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public String getOriginalCodeFromPid(String pid) {
        return getStringFromPid(pid, "original_code");
    }

    public String getOriginalIdFromPid(String pid) {
        return getStringFromPid(pid, "original_code");
    }

    public String getRegistrationLinkFromPid(String pid) {
        return getStringFromPid(pid, "registration_link");
    }
}
