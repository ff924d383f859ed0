package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.PersistentStorage;

import net.sqlcipher.database.SQLiteDatabase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * When each downloaded URL (catalogue, banners...) was last fetched and for how long it stays
 * fresh: table cache_record of persistentstorage.db.
 */
public class CacheRecordTable {

    private static final String TABLE_NAME = "cache_record";
    private static final String COL_HASH = "hash";
    private static final String COL_INTERVAL = "interval";
    private static final String COL_LAST_UPDATE = "last_update_timestamp";

    /**
     * Minutes a record stays fresh unless told otherwise
     */
    private static final int DEFAULT_INTERVAL_MINUTES = 1;

    private static CacheRecordTable sInstance;

    private final PersistentStorage mStorage;

    private CacheRecordTable(Context context) {
        mStorage = new PersistentStorage();
        mStorage.open(context.getApplicationContext());
    }

    public static synchronized CacheRecordTable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheRecordTable(context);
        }
        return sInstance;
    }

    private SQLiteDatabase getDb() {
        return mStorage.getdb();
    }

    /**
     * @return true when the URL was fetched before
     */
    public boolean hasRecord(String url) {
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_HASH}, COL_HASH + " = ?", new String[]{hash(url)},
                null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * @return true when the URL was never fetched or its fetch is older than its interval
     */
    public boolean isExpired(String url) {
        Cursor cursor = getDb().rawQuery("SELECT " + COL_HASH + " FROM " + TABLE_NAME + " WHERE " + COL_HASH + " = ?"
                + " AND datetime(" + COL_LAST_UPDATE + ", '+' || " + COL_INTERVAL + " || ' minutes') > datetime('now')",
                new String[]{hash(url)});
        try {
            return !cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void updateTimeStamp(String url) {
        updateTimeStamp(url, DEFAULT_INTERVAL_MINUTES);
    }

    /**
     * Record that the URL was fetched now.
     *
     * @param intervalMinutes minutes the fetch stays fresh
     */
    public void updateTimeStamp(String url, int intervalMinutes) {
        SQLiteDatabase db = getDb();
        String hash = hash(url);
        db.delete(TABLE_NAME, COL_HASH + " = ?", new String[]{hash});
        ContentValues values = new ContentValues();
        values.put(COL_HASH, hash);
        values.put(COL_INTERVAL, intervalMinutes);
        db.insert(TABLE_NAME, null, values);
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return url;
        }
    }
}
