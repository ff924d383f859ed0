package com.selbero.azimov.model;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.Log;

import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Handles key/value pairs when stored in the database
 * in a specific schema
 */
public class KeyValueDbTable {

    static private final String TAG = "KeyValueDbTable";
    /**
     * The cache is static, so every instance shares it and each rebuild clears it; building a
     * second table replaces the first table's cached entries.
     */
    static private HashMap<String, String> cachedSettings = new HashMap<>();


    private SQLiteDatabase mDb;
    private String mTableName;
    private String mKeyFieldName;
    private String mValueFieldName;
    private String mDefaultFieldName;

    public KeyValueDbTable(SQLiteDatabase db, String tableName, String keyFieldName, String valueFieldName, String defaultFieldName) {
        mDb = db;
        mTableName = tableName;
        mKeyFieldName = keyFieldName;
        mValueFieldName = valueFieldName;
        mDefaultFieldName = defaultFieldName;

        // cache the settings on load
        rebuildMemoryCache();
    }

    /**
     * Put the name/value KVP data in a HashMap which allows faster fetching than
     * direct database queries.
     */
    public void rebuildMemoryCache() {
        // When the database is closed, the existing cache is kept as it is rather than emptied.
        if (mDb.isOpen()) {
            cachedSettings.clear();
            Cursor c = mDb.query(mTableName, new String[] { mKeyFieldName, mValueFieldName, mDefaultFieldName }, null, null, null, null, null);

            while(c.moveToNext()) {
                try {
                    String key = c.getString(0);
                    // Rows with an empty key or a blob value are skipped, so blob values can only
                    // be read through getBlob.
                    if (!TextUtils.isEmpty(key) && c.getType(1) != Cursor.FIELD_TYPE_BLOB){
                        String result = c.getString(1);
                        if (result == null || result.length() == 0) {
                            result = c.getString(2);
                        }
                        // Keys are trimmed and lower-cased so lookups ignore case. If two rows
                        // normalize to the same key, the row read last wins.
                        cachedSettings.put(key.trim().toLowerCase(Locale.US), result);
                    }
                } catch (Exception e) {
                    // A row that fails to read is logged and skipped, and loading continues with
                    // the next row.
                    Log.e(TAG, "rebuildMemoryCache()", e);
                }
            }
            c.close();
        }
    }

    public boolean isDbOpen() {
        return null != mDb && mDb.isOpen();
    }

    /**
     * Look up the value of a KVP using a String key from the in-memory cache.
     * Staging variants are preferred when not running against the live API,
     * then the Android-specific variant, then the plain key.
     * @param name the String key to look up
     */
    public String getString(@Nullable String name) throws KeyNotFoundException {
        if (null == name) { throw new KeyNotFoundException(); }
        // The cache is never null, so this only catches an empty cache. An empty table is
        // therefore queried again on every lookup.
        if (cachedSettings == null || cachedSettings.isEmpty()) {
            rebuildMemoryCache();
        }
        String s = name.trim().toLowerCase(Locale.US);
        // Example for name " Foo " off the live API: the keys tried are "foo.staging.android",
        // "foo.staging", "foo.android", then "foo".
        if(!Reflect.getResourceBoolean(Controller.getContext(), "is_live_api", false)) {
            // containsKey is used so that a stored null (both columns empty) is returned as null
            // instead of falling through to the next variant.
            if (cachedSettings.containsKey(s + ".staging.android")) {
                return cachedSettings.get(s + ".staging.android");
            } else if (cachedSettings.containsKey(s + ".staging")) {
                return cachedSettings.get(s + ".staging");
            }
        }
        if (cachedSettings.containsKey(s + ".android")) {
            return cachedSettings.get(s + ".android");
        } else if (cachedSettings.containsKey(s)) {
            return cachedSettings.get(s);
        }
        throw new KeyNotFoundException();
    }

    /**
     * Look up the value of a KVP using a String key, return a byte[]
     * @param name the string key to look up
     */
    public byte[] getBlob(String name) throws KeyNotFoundException {
        // This reads the database directly, not the cache. The name is a LIKE pattern, so % and _
        // act as wildcards, and only the first matching row is used.
        Cursor c = mDb.query(mTableName, new String[] { mValueFieldName, mDefaultFieldName }, mKeyFieldName + " LIKE ?", new String[] {name}, null, null, null, "1");

        if (null != c && c.getCount() > 0 && c.moveToFirst()) {
            byte[] result = c.getBlob(0);
            // An empty or null value falls back to the default column, as it does in the cache.
            if (null == result || result.length == 0) { result = c.getBlob(1); }
            c.close();
            return result;
        }

        c.close();

        // throw an exception if the name could not be found
        throw new KeyNotFoundException();
    }

    /**
     * An exception class thrown when a key cannot be found
     */
    public class KeyNotFoundException extends Exception { }

}
