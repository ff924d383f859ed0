package com.selbero.azimov;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.KeyValueDbTable;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings manager which resolves settings values from android resources and
 * from key-value tables in the database.
 */

public class Settings {

    /**
     * TAG used in logs output
     */
    private static final String TAG = Settings.class.toString();
    /**
     * Initialized singleton value
     */
    private static Settings instance;

    /**
     * Table names which may prefix a key ("table_property").
     */
    public static final String[] INFO_TABLES = {
            "info_auth", "config", "info"
    };

    /**
     * List of variants which strictly should be considered as 'false' value of
     * boolean
     */
    public static final String[] BOOL_FALSE_STRINGS = {
            "0", "false", "no"
    };

    /**
     * List of variants which strictly should be considered as 'true' value of
     * boolean
     */
    public static final String[] BOOL_TRUE_STRINGS = {
            "1", "true", "yes"
    };


    /**
     * Cached variant of resolved 'isDebug' result.
     */
    private static int mSavedIsDebug = -1;
    /**
     * Context
     */
    private final Context mContext;

    /**
     * Settings key-value table
     */
    private KeyValueDbTable mSettingsKVTable;

    /**
     * Resource key-value table (bitmap blobs)
     */
    private KeyValueDbTable mResourceKVTable;

    /**
     * Initializes Settings
     *
     * @param context application context
     */
    public static void initialize(final Context context) {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        // Replaces any earlier instance; tables set on it are dropped and must be set again, while
        // values already in PrefsCache stay.
        instance = new Settings(context);
    }

    /**
     * Provides database table (its name and fields) in which settings info is
     * placed. Must be called before settings options are read from the
     * database.
     *
     * @param rdbs                 database
     * @param settingsDbTable      table
     * @param settingsKeyField
     * @param settingsValueField
     * @param settingsDefaultField
     */
    public static void setSettingsDbTable(final SQLiteDatabase rdbs, final String settingsDbTable, final String settingsKeyField, final String settingsValueField, final String settingsDefaultField) {
        checkInstance();
        instance.setSettingsKvDbTable(rdbs, settingsDbTable, settingsKeyField, settingsValueField, settingsDefaultField);
    }

    /**
     * Provides database table (its name and fields) in which resource info is
     * placed. Must be called before resources are read from the database.
     *
     * @param rdbs                 database
     * @param resourseDbTable      table
     * @param resourceKeyField
     * @param resourceValueField
     * @param resourseDefaultField
     */
    public static void setResourceDbTable(final SQLiteDatabase rdbs, final String resourseDbTable, final String resourceKeyField, final String resourceValueField, final String resourseDefaultField) {
        checkInstance();
        instance.setResourceKvDbTable(rdbs, resourseDbTable, resourceKeyField, resourceValueField, resourseDefaultField);
    }

    /**
     * Get String for provided key
     *
     * @param key        of value
     * @return first available string value
     */
    @Nullable
    public static String getString(final String key) {
        return getString(key, null);
    }

    /**
     * Creates a JSON object (if possible, otherwise returns an empty one).
     *
     * @param key of value
     * @return an object if could be read.
     */
    public static JSONObject getJSONObject(final String key) {
        try {
            final String json = getString(key, null);
            // A missing and an empty value both give an empty object; only a malformed one is
            // logged.
            return !TextUtils.isEmpty(json) ? new JSONObject(json) : new JSONObject();
        } catch (JSONException e) {
            Log.e(TAG, "getJSONObject", e);
        }
        return new JSONObject();
    }

    /**
     * Creates a JSON object (if possible, otherwise returns the given one).
     *
     * @param key of value
     * @return an object if could be read.
     */
    public static JSONObject getJSONObject(final String key, final JSONObject json) {
        JSONObject result;
        try {
            final String jsonSource = getString(key, null);
            // The given object is returned as is for missing, empty or malformed values, so the
            // result may be null when it is.
            result = !TextUtils.isEmpty(jsonSource) ? new JSONObject(jsonSource) : json;
        } catch (JSONException e) {
            Log.e(TAG, "getJSONObject", e);
            result = json;
        }
        return result;

    }

    /**
     * Build JSONArray for given String property value with default @null
     * substitution
     *
     * @param key property name
     * @return JSonArray (result, or empty if error or no value).
     */
    public static JSONArray getJSONArray(final String key) {
        // The typed local selects the String overload; with a null default a missing key yields an
        // empty array.
        final String defaultValue = null;
        return getJSONArray(key, defaultValue);
    }

    /**
     * Build JSONArray for given String property value with user (or default)
     * substitution
     *
     * @param key        property name
     * @param defaultValue
     * @return JSONArray (result, or empty if error or no value)
     */
    public static JSONArray getJSONArray(final String key, final String defaultValue) {
        JSONArray json;
        try {
            final String jsonString = getString(key, defaultValue);
            // Only null counts as no value here; an empty string fails to parse, is logged, and
            // also yields an empty array.
            json = jsonString != null ? new JSONArray(jsonString) : new JSONArray();
        } catch (JSONException e) {
            Log.e(TAG, "getJSONArray", e);
            json = new JSONArray();
        }
        return json;
    }

    /**
     * Get String for provided key with default value
     *
     * @param key key of value
     * @param defaultValueId
     * @return first available string value or default
     */
    public static String getString(final String key, @StringRes int defaultValueId) {
        // The resource string is resolved before the lookup and becomes part of the cache id.
        final String defaultValue = instance.mContext.getString(defaultValueId);
        return getString(key, defaultValue);
    }

    /**
     * Get String for provided key with default value (cached)
     *
     * @param key key of value
     * @param defaultValue
     * @return first available string value or default
     */
    public static String getString(final String key, final String defaultValue) {
        checkInstance();
        // The default is part of the cache id, so the same key read with two different defaults is
        // resolved and cached separately. After the first read the value comes from PrefsCache and
        // the lookup chain is not run again.
        final String cacheKey = getStringCacheId(key, defaultValue);
        final String value;
        if (PrefsCache.getInstance().contains(cacheKey)) {
            value = PrefsCache.getInstance().get(cacheKey, defaultValue);
        } else {
            value = instance.getStringByKey(key, defaultValue);
            PrefsCache.getInstance().put(cacheKey, value);
        }
        return value;
    }

    /**
     * Returns cache id for the String value
     *
     * @param key
     * @param defaultValue
     * @return cache id
     */
    public static String getStringCacheId(String key, String defaultValue) {
        // E.g. key "theme" with no default gives "SettingsKV_theme__null".
        return "SettingsKV_" + key + "__" + defaultValue;
    }

    /**
     * Get String array (comma separated). Default value should be provided.
     *
     * @param key          - key
     * @param defaultValue - default value (if no value)
     * @return String [] (result or defaults).
     */
    public static String[] getStringArray(final String key, final String[] defaultValue) {
        checkInstance();
        // Not cached, unlike getString. String.split drops trailing empty items and keeps spaces:
        // "a, b," gives {"a", " b"}. An empty stored value gives {""}, not the default.
        final String propertyValue = instance.getStringByKey(key, null);
        return propertyValue != null ? propertyValue.split(",") : defaultValue;
    }

    /**
     * Get Boolean for provided key (cached).
     *
     * @param key key
     * @param defaultValue
     * @return resolved value or default
     */
    public static Boolean getBoolean(final String key, final Boolean defaultValue) {
        checkInstance();
        // Same id format as getStringCacheId, e.g. "SettingsKV_flag__true". defaultValue must not
        // be null, because it is unboxed on both the cached and the uncached path.
        final String cache = "SettingsKV_" + key + "__" + defaultValue;
        final boolean value;
        if (PrefsCache.getInstance().contains(cache)) {
            value = PrefsCache.getInstance().get(cache, defaultValue.booleanValue());
        } else {
            value = instance.getBooleanByKey(key, defaultValue);
            PrefsCache.getInstance().put(cache, value);
        }
        return value;
    }

    /**
     * Get Integer for provided key (cached).
     *
     * @param key key
     * @return resolved value or default
     */
    public static Integer getInt(final String key, final int defaultValue) {
        checkInstance();
        final String cache = "SettingsKV_" + key + "__" + defaultValue;
        final int value;
        if (PrefsCache.getInstance().contains(cache)) {
            value = PrefsCache.getInstance().get(cache, defaultValue);
        } else {
            value = instance.getIntByKey(key, defaultValue);
            PrefsCache.getInstance().put(cache, value);
        }
        return value;
    }

    /**
     * Get Double for provided key (cached).
     *
     * @param key, should not be null
     * @return resolved value or default
     */
    public static Double getDouble(final String key, final Double defaultValue) {
        checkInstance();
        // defaultValue is unboxed on both paths, so it must not be null.
        final String cache = "SettingsKV_" + key + "__" + defaultValue;
        final double value;
        if (PrefsCache.getInstance().contains(cache)) {
            value = PrefsCache.getInstance().get(cache, defaultValue.doubleValue());
        } else {
            value = instance.getDoubleByKey(key, defaultValue);
            PrefsCache.getInstance().put(cache, value);
        }
        return value;
    }

    /**
     * Get Long for provided key (cached).
     *
     * @param key key
     * @return resolved value or default
     */
    public static long getLong(final String key, final long defaultValue) {
        checkInstance();
        final String cache = "SettingsKV_" + key + "__" + defaultValue;
        final long value;
        if (PrefsCache.getInstance().contains(cache)) {
            value = PrefsCache.getInstance().get(cache, defaultValue);
        } else {
            value = instance.getLongByKey(key, defaultValue);
            PrefsCache.getInstance().put(cache, value);
        }
        return value;
    }

    /**
     * Get Float for provided key (cached).
     *
     * @param key, should not be null
     * @return resolved value or default
     */
    public static Float getFloat(final String key, final Float defaultValue) {
        // defaultValue is unboxed on both paths, so it must not be null.
        checkInstance();
        final String cache = "SettingsKV_" + key + "__" + defaultValue;
        final float value;
        if (PrefsCache.getInstance().contains(cache)) {
            value = PrefsCache.getInstance().get(cache, defaultValue.floatValue());
        } else {
            value = instance.getFloatByKey(key, defaultValue);
            PrefsCache.getInstance().put(cache, value);
        }

        return value;
    }

    /**
     * Get bitmap for provided key, scaled down to fit the given size
     *
     * @param key
     * @param maxWidth  max used width
     * @param maxHeight max used height
     * @return result bitmap or null if not found
     */
    public static Bitmap getBitmap(final String key, final int maxWidth, final int maxHeight) {
        checkInstance();
        return instance.getBitmapByKey(key, maxWidth, maxHeight);
    }

    /**
     * Checks settings state. Throws exception if not initialized.
     */
    private static void checkInstance() {
        if (instance == null) {
            // Thrown by every static getter that checks the instance before initialize() has run.
            throw new NullPointerException("Settings instance is not " + "initialized. Please initialize with Settings.initialize(context)");
        }
    }

    /**
     * Is we already initialized object?
     *
     * @return initialized state
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Private settings implementation
     *
     * @param context
     */
    private Settings(final Context context) {
        this.mContext = context;
    }

    /**
     * Rebuilds the memory cache of the settings KV table
     */
    public static void reinitSettingsKVcache() {
        instance.mSettingsKVTable.rebuildMemoryCache();
    }

    /**
     * Initialize settings using basic table names
     *
     * @param context
     */
    public static void initSettings(final Context context) {
        // Settings table
        final String settingsDbName = getString("settings_db_table");
        final String settingsDbKey = getString("settings_db_field_key");
        final String settingsDbValue = getString("settings_db_field_value");
        final String settingsDbDefault = getString("settings_db_field_default");
        // Resource table
        final String resourcesDbName = getString("resource_db_table");
        final String resourceDbKey = getString("resource_db_field_key");
        final String resourceDbValue = getString("resource_db_field_value");
        final String resourceDbDefault = getString("resource_db_field_default");

        // On a first call no table is set yet, so the names above resolve from string resources or
        // to null, and are cached under their keys. initialize() must have run, since getString
        // checks the instance.
        setSettingsDbTable(Database.getDB(context).getSQLiteDatabase(), settingsDbName, settingsDbKey, settingsDbValue, settingsDbDefault);
        setResourceDbTable(Database.getDB(context).getSQLiteDatabase(), resourcesDbName, resourceDbKey, resourceDbValue, resourceDbDefault);
    }

    /**
     * Setter for settings KV table (only if settings KV is enabled)
     *
     * @param rdb                  valid database object
     * @param settingsDbTable      name of settings db table @String
     * @param settingKeyField
     * @param settingsValueField
     * @param settingsDefaultField
     */
    public void setSettingsKvDbTable(final SQLiteDatabase rdb, final String settingsDbTable, final String settingKeyField, final String settingsValueField, final String settingsDefaultField) {
        // With the flag off the table is left as it was, null after initialize(), and every db
        // step is skipped.
        if (this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            this.mSettingsKVTable = new KeyValueDbTable(rdb, settingsDbTable, settingKeyField, settingsValueField, settingsDefaultField);
        }
    }

    /**
     * Setter for resource KV table (only if resource KV is enabled)
     *
     * @param rdb                  valid database object
     * @param resourceDbTable      name of resource db table @String
     * @param settingKeyField
     * @param settingsValueField
     * @param settingsDefaultField
     */
    public void setResourceKvDbTable(final SQLiteDatabase rdb, final String resourceDbTable, final String settingKeyField, final String settingsValueField, final String settingsDefaultField) {
        if (this.mContext.getResources().getBoolean(R.bool.resource_kv_enabled)) {
            this.mResourceKVTable = new KeyValueDbTable(rdb, resourceDbTable, settingKeyField, settingsValueField, settingsDefaultField);
        }
    }

    /**
     * Method provides float value for provided key.
     *
     * @param key
     * @param defaultResult
     * @return result float based on settings setup.
     */
    public synchronized float getFloatByKey(final String key, final float defaultResult) {
        float resultValue = 0.0f;
        boolean isAssigned = false;
        // #1 go to settings db (if enabled and initialized by db)
        if (this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && (this.mSettingsKVTable != null) && this.mSettingsKVTable.isDbOpen()) {
            try {
                final String floatValue = this.mSettingsKVTable.getString(key);
                if (floatValue != null && floatValue.length() > 0) {
                    // value parsing
                    try {
                        // Float.valueOf also accepts forms such as "1e3" (1000.0) and "NaN";
                        // unparseable text is logged and the default is used.
                        resultValue = Float.valueOf(floatValue).floatValue();
                        isAssigned = true;
                    } catch (final NumberFormatException nfe) {
                        Log.e(TAG, "getFloatByKey", nfe);
                    }
                }
            } catch (KeyValueDbTable.KeyNotFoundException knf) {
                // key missing, use default
            } catch (final Exception e) {
                Log.e(TAG, "getFloatByKey", e);
            }
        }
        // #2 default value
        if (!isAssigned) {
            resultValue = defaultResult;
        }
        return resultValue;
    }

    /**
     * Method provides double value for provided key.
     *
     * @param key
     * @param defaultResult
     * @return result double based on settings setup.
     */
    public synchronized double getDoubleByKey(final String key, final double defaultResult) {
        double resultValue = 0.0;
        boolean isAssigned = false;
        // #1 go to settings db (if enabled and initialized by db)
        if (this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && (this.mSettingsKVTable != null) && this.mSettingsKVTable.isDbOpen()) {
            try {
                final String doubleValue = this.mSettingsKVTable.getString(key);
                if (doubleValue != null && doubleValue.length() > 0) {
                    // value parsing
                    try {
                        resultValue = Double.valueOf(doubleValue).doubleValue();
                        isAssigned = true;
                    } catch (final NumberFormatException nfe) {
                        Log.e(TAG, "getDoubleByKey", nfe);
                    }
                }
            } catch (KeyValueDbTable.KeyNotFoundException knf) {
                // key missing, use default
            } catch (final Exception e) {
                Log.e(TAG, "getDoubleByKey", e);
            }
        }
        // #2 default value
        if (!isAssigned) {
            resultValue = defaultResult;
        }
        return resultValue;
    }

    /**
     * Method provides long value for provided key.
     *
     * @param key           key
     * @param defaultResult default
     * @return resulting value
     */
    public synchronized long getLongByKey(final String key, final long defaultResult) {
        long resultValue = 0L;
        boolean isAssigned = false;
        // #1 go to settings db (if enabled and initialized by db)
        if (this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && (this.mSettingsKVTable != null) && this.mSettingsKVTable.isDbOpen()) {
            try {
                final String longValue = this.mSettingsKVTable.getString(key);
                if (longValue != null && longValue.length() > 0) {
                    // value parsing
                    try {
                        // A decimal or out-of-range value, e.g. "1.5", is logged and the default
                        // is used.
                        resultValue = Long.valueOf(longValue).longValue();
                        isAssigned = true;
                    } catch (final NumberFormatException nfe) {
                        Log.e(TAG, "getLongByKey", nfe);
                        isAssigned = false;
                    }
                }
            } catch (KeyValueDbTable.KeyNotFoundException knf) {
                // key missing, use default
            } catch (final Exception e) {
                Log.e(TAG, "getLongByKey", e);
            }
        }
        // #2 default value
        if (!isAssigned) {
            resultValue = defaultResult;
        }
        return resultValue;
    }

    /**
     * Method provides integer value for provided key.
     *
     * @param key
     * @param defaultResult
     * @return result integer based on setup
     */
    public synchronized int getIntByKey(final String key, final int defaultResult) {
        int resultValue = 0;
        boolean isAssigned = false;
        // ANDROID properties
        int propResourseId = Reflect.getResourceId("integer", "ANDROID_" + key);
        if (propResourseId > 0) {
            resultValue = this.mContext.getResources().getInteger(propResourseId);
            isAssigned = true;
        }
        // #1
        if (!isAssigned) {
            if (this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && (this.mSettingsKVTable != null) && this.mSettingsKVTable.isDbOpen()) {
                try {
                    final String intValue = this.mSettingsKVTable.getString(key);
                    if (intValue != null && intValue.length() > 0) {
                        // value parsing
                        try {
                            resultValue = Integer.valueOf(intValue).intValue();
                            isAssigned = true;
                        } catch (final NumberFormatException nfe) {
                            Log.e(TAG, "getIntByKey", nfe);
                            isAssigned = false;
                        }
                    }
                } catch (KeyValueDbTable.KeyNotFoundException knf) {
                    // key missing, try resources
                } catch (final Exception e) {
                    Log.e(TAG, "getIntByKey", e);
                }
            }
        }
        // #2
        if (!isAssigned) {
            propResourseId = Reflect.getResourceId("integer", key);
            if (propResourseId > 0) {
                resultValue = this.mContext.getResources().getInteger(propResourseId);
                isAssigned = true;
            }
        }
        // #3 means default
        if (!isAssigned) {
            resultValue = defaultResult;
        }
        return resultValue;
    }

    /**
     * Method provides boolean value for provided key
     *
     * @param key           key
     * @param defaultResult default result
     * @return result value based on settings and default
     */
    public synchronized boolean getBooleanByKey(final String key, final boolean defaultResult) {
        boolean resultValue = false;
        boolean isAssigned = false;
        // ANDROID properties
        int propResourseId = Reflect.getResourceId("bool", "ANDROID_" + key);
        if (propResourseId > 0) {
            resultValue = this.mContext.getResources().getBoolean(propResourseId);
            isAssigned = true;
        }
        // #1
        if (!isAssigned) {
            if (this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && (this.mSettingsKVTable != null) && this.mSettingsKVTable.isDbOpen()) {
                try {
                    final String booleanValue = this.mSettingsKVTable.getString("ANDROID_" + key);
                    if (booleanValue != null && booleanValue.length() > 0) {
                        // value parsing
                        for (final String value : BOOL_TRUE_STRINGS) {
                            if (booleanValue.equalsIgnoreCase(value)) {
                                resultValue = true;
                                isAssigned = true;
                            }
                        }
                        // false variants
                        if (!isAssigned) {
                            for (final String value : BOOL_FALSE_STRINGS) {
                                if (booleanValue.equalsIgnoreCase(value)) {
                                    resultValue = false;
                                    isAssigned = true;
                                }
                            }
                        }
                    }
                } catch (KeyValueDbTable.KeyNotFoundException knf) {
                    // key missing, try next source
                } catch (final Exception e) {
                    Log.e(TAG, "getBooleanByKey", e);
                }
            }
        }
        // #1a - same lookup in settings db with the plain key
        if (!isAssigned) {
            if (this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && (this.mSettingsKVTable != null) && this.mSettingsKVTable.isDbOpen()) {
                try {
                    final String booleanValue = this.mSettingsKVTable.getString(key);
                    if (booleanValue != null && booleanValue.length() > 0) {
                        // value parsing
                        // true variants
                        for (final String value : BOOL_TRUE_STRINGS) {
                            if (booleanValue.equalsIgnoreCase(value)) {
                                resultValue = true;
                                isAssigned = true;
                            }
                        }
                        // false variants
                        if (!isAssigned) {
                            for (final String value : BOOL_FALSE_STRINGS) {
                                if (booleanValue.equalsIgnoreCase(value)) {
                                    resultValue = false;
                                    isAssigned = true;
                                }
                            }
                        }
                    }
                    // log the key read from db
                    Log.dev(TAG, "Key used " + key + " : " + resultValue);
                } catch (KeyValueDbTable.KeyNotFoundException knf) {
                    // Missing keys are only reported in debug builds.
                    if (isDebug()) {
                        Log.w(TAG, "Key unused " + key);
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "getBooleanByKey", e);
                }
            }
        }
        // #2
        if (!isAssigned) {
            propResourseId = Reflect.getResourceId("bool", key);
            if (propResourseId > 0) {
                resultValue = this.mContext.getResources().getBoolean(propResourseId);
                isAssigned = true;
            }
        }
        // #3 default value processing
        if (!isAssigned) {
            resultValue = defaultResult;
        }
        return resultValue;
    }

    /**
     * Tells whether the app is a debug build (is_live_api resource is false).
     * The result is cached.
     *
     * @return true if not using the live api
     */
    public static boolean isDebug() {
        boolean isDebug = true;
        // Reads through Controller.getContext() rather than the instance, so it does not need
        // initialize(). mSavedIsDebug holds -1 until resolved, then 1 for debug and 0 for live.
        final Context context = Controller.getContext();
        if (mSavedIsDebug > 0) {
            isDebug = mSavedIsDebug == 1;
        } else {
            final int resource = Reflect.getResourceId("bool", "is_live_api");
            final boolean isLiveApi = context.getResources().getBoolean(resource);
            isDebug = !isLiveApi;
            mSavedIsDebug = isDebug ? 1 : 0;
        }
        return isDebug;
    }

    /**
     * Method provides string value for provided key
     *
     * @param key           key
     * @param defaultResult default value
     * @return result value based on settings
     */
    public synchronized String getStringByKey(final String key, final String defaultResult) {
        String resultValue = null;
        boolean isAssigned = false;
        // ANDROID_ prefixed resource value first
        int resourceId = Reflect.getResourceId("string", "ANDROID_" + key);
        if (resourceId > 0) {
            resultValue = mContext.getString(resourceId);
            isAssigned = true;
        }
        // ANDROID_ prefixed settings db value
        if (!isAssigned) {
            if ((mSettingsKVTable != null) && mSettingsKVTable.isDbOpen()) {
                try {
                    // An ANDROID_ db entry is taken even when empty, unlike the plain key below.
                    // The settings_kv_enabled flag is not rechecked here; the table is only set
                    // while that flag is on.
                    resultValue = mSettingsKVTable.getString("ANDROID_" + key);
                    isAssigned = true;
                } catch (KeyValueDbTable.KeyNotFoundException knf) {
                    // key missing, try next source
                } catch (final Exception e) {
                    Log.e(TAG, "getStringByKey", e);
                }
            }
        }
        // #1
        if (!isAssigned) {
            if ((mSettingsKVTable != null) && mSettingsKVTable.isDbOpen()) {
                try {
                    resultValue = mSettingsKVTable.getString(key);
                    // empty values are not accepted
                    isAssigned = !TextUtils.isEmpty(resultValue);
                    // log the key read from db
                    Log.dev(TAG, "Key used " + key + " : " + resultValue);
                } catch (KeyValueDbTable.KeyNotFoundException knf) {
                    if (isDebug()) {
                        Log.w(TAG, "Key unused " + key);
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "getStringByKey", e);
                }
            }
        }
        // #2
        if (!isAssigned) {
            resourceId = Reflect.getResourceId("string", key);
            if (resourceId > 0) {
                resultValue = mContext.getString(resourceId);
                isAssigned = true;
            }
        }
        // #3 means default
        if (!isAssigned) {
            resultValue = defaultResult;
        }
        return resultValue;
    }

    /**
     * Getting the parsed array value for the key
     *
     * @param key
     * @param delimiter
     * @return split value, or null if no delimiter or empty value
     */
    public static String[] getArray(final String key, final String delimiter) {
        String[] result = null;
        // A null or empty delimiter returns null without reading the value.
        if (!TextUtils.isEmpty(delimiter)) {
            final String defaultVal = "";
            final String value = instance.getStringByKey(key, defaultVal);
            if (!TextUtils.isEmpty(value)) {
                // The delimiter is a regular expression for String.split, so characters such as
                // "|" or "." must be escaped to be split on literally.
                result = value.split(delimiter);
            }
        }
        return result;
    }

    /**
     * Searches for an item in array value (case insensitive)
     *
     * @param key
     * @param item
     * @param delimiter
     * @return result of test
     */
    public static boolean hasItemInValue(final String key, final String item, final String delimiter) {
        boolean result = false;
        // A null or empty key or item gives false without a lookup. Items are compared ignoring
        // case but not surrounding spaces.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(item)) {
            final String[] data = getArray(key, delimiter);
            if (data != null && data.length > 0) {
                for (final String s : data) {
                    if (item.equalsIgnoreCase(s)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Method provides Bitmap by key.
     *
     * @param key       key
     * @param maxWidth  max used width
     * @param maxHeight max used height
     * @return bitmap scaled down to fit the size, or null if not found
     */
    public synchronized Bitmap getBitmapByKey(final String key, final int maxWidth, final int maxHeight) {
        Bitmap resultBitmap = null;
        // #1 read from resource db
        if (this.mContext.getResources().getBoolean(R.bool.resource_kv_enabled) && (this.mResourceKVTable != null) && this.mResourceKVTable.isDbOpen()) {
            try {
                // A missing blob ends in the generic catch and undecodable bytes decode to null;
                // either way the next source is tried.
                final byte[] bytes = this.mResourceKVTable.getBlob(key);
                resultBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (KeyValueDbTable.KeyNotFoundException knf) {
                // key missing, try next source
            } catch (final Exception e) {
                // ignored, try next source
            }
        }
        // #2 go to settings db (if enabled and initialized by db)
        if (resultBitmap == null && this.mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && (this.mSettingsKVTable != null) && this.mSettingsKVTable.isDbOpen()) {
            try {
                final byte[] bytes = this.mSettingsKVTable.getBlob(key);
                resultBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (KeyValueDbTable.KeyNotFoundException knf) {
                // key missing, try next source
            } catch (final Exception e) {
                // ignored, try next source
            }
        }
        // #3 go to resources and build it from resources
        if (resultBitmap == null) {
            // Last source: a drawable resource named by the key.
            final int res = Reflect.getResourceId("drawable", key);
            if (res != 0) {
                resultBitmap = BitmapFactory.decodeResource(this.mContext.getResources(), res);
            }
        }
        if (resultBitmap != null) {
            // scale down if bitmap exceeds max size
            final int bW = resultBitmap.getWidth();
            final int bH = resultBitmap.getHeight();
            // Bitmaps already within both limits are returned unscaled, and smaller ones are never
            // enlarged. Both limits should be positive, since a zero limit gives a zero target
            // size.
            if (bW > maxWidth || bH > maxHeight) {
                final int rW;
                final int rH;
                // Compares the two aspect ratios by cross-multiplying, done in long so that large
                // sizes cannot overflow int. E.g. a 400x200 bitmap with a 100x100 limit: 40000 >=
                // 20000, so width is the bound and the result is 100x50.
                if ((long) bW * maxHeight >= (long) bH * maxWidth) {
                    // width exceeds max (keep aspect ratio)
                    rW = maxWidth;
                    // Integer division truncates, e.g. 333x100 fitted to width 100 gives a height
                    // of 30.
                    rH = (bH * maxWidth) / bW;
                } else {
                    // height exceeds max (keep aspect ratio)
                    rH = maxHeight;
                    rW = (bW * maxHeight) / bH;
                }
                // create resized bitmap
                resultBitmap = Bitmap.createScaledBitmap(resultBitmap, rW, rH, true);
            }
        }
        return resultBitmap;
    }

    /**
     * Splits the key into a table name from INFO_TABLES and the property name
     * following it.
     *
     * @param key key
     * @return String [] (table[0] property name[1]), or null if no table matches
     */
    private String[] parseTableAndPropertyNameFromKey(final String key) {
        final String[] result = new String[2];
        for (final String name : INFO_TABLES) {
            // The order of INFO_TABLES matters: "info_auth" is tried before "info", because
            // "info_auth_token" also starts with "info". E.g. "info_auth_token" gives
            // {"info_auth", "token"}.
            if (key.startsWith(name)) {
                result[0] = name;
                try {
                    // Skips one separator character after the table name. A key equal to a table
                    // name, e.g. "info", has nothing at that index and yields a null property;
                    // "infox" yields an empty one.
                    result[1] = key.substring(name.length() + 1);
                } catch (final IndexOutOfBoundsException ex) {
                    result[1] = null;
                }
                return result;
            }
        }
        // No table prefix matched, e.g. "theme_color".
        return null;
    }
}
