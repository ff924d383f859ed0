package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.DataObjectType;
import com.selbero.azimov.fragments.Navigation_Activity_Fragment;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base class for all data objects - it provides a number of common fields
 * (name, picture_url etc.) as well as common functionality (such as serial,
 * equals(), hash etc.)
 */
public abstract class DataObject {

    // CONSTANTS ==========================================================================
    private static final String TAG = "com.selbero.azimov.model.DataObject";
    /**
     * Sentinel for an object built without a serial; exist() tests the stored column against the
     * same -1.
     */
    public static final int NO_SERIAL = -1;

    /**
     * The name of the column for the serial field
     */
    public static final String KEY_SERIAL = "serial";

    /**
     * The column for the name field
     */
    public static final String KEY_NAME = "name";


    /**
     * Alias names match the "AS video_link" and "AS music_link" columns built in the discover
     * queries.
     */
    public static final String VIRTUAL_COLUMN_VIDEO_LINK = "video_link";
    public static final String VIRTUAL_COLUMN_MUSIC_LINK = "music_link";
    /**
     * A constant that provides the virtual column name for the table name. The
     * virtual column results when applying a union query on both index and
     * exhibitors.
     */
    public static final String VIRTUAL_COLUMN_TABLE_NAME = "table_name";

    // FIELDS =============================================================================

    /**
     * Track whether the object is "hydrated"
     */
    boolean mHydrated = false;

    /**
     * the serial
     */
    protected int mSerial;

    /**
     * set the name
     */
    protected String mName;
    /**
     * set the pic url
     */
    protected String mPicture_url;

    /**
     * set the big pic url - used for detail screen
     */
    protected String mPicture_big_url;

    /**
     * Hide the default and enforce the serial at construction time
     * - but it is only set at construction time by subclass.
     */
    protected DataObject() {
        this.mHydrated = false;

        // start without a serial
        this.mSerial = NO_SERIAL;
    }

    // CONSTRUCTORS =======================================================================

    /**
     * Creates the object for the given serial
     */
    public DataObject(long serial) {
        // The long is narrowed to int, so values outside the int range wrap; 4294967297L becomes
        // 1.
        this.mSerial = (int) serial;
    }

    @Override
    public int hashCode() {
        // Hash is serial times 31 plus the type's hash, e.g. serial 5 of type "event" gives 5 * 31
        // + "event".hashCode(). Objects that are equal share class and serial, so they hash alike.
        int result = this.mSerial;
        String type = getType();
        result = result * 31 + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the runtime class and serial. It needs no database access, and Event
        // 5 differs from Venue 5.
        return this == o
                || o != null
                && getClass() == o.getClass()
                && this.mSerial == ((DataObject) o).mSerial;
    }

    // PUBLIC API =========================================================================

    /**
     * Formats passed string with the values of this object. Returns the formatted string.
     * Placeholders have the form {:key:} (or its url encoded form when urlEncode is set).
     * <ol>
     * <li>A key naming a column of this object's table is replaced with the column value</li>
     * <li>{:name:} is replaced with the object's name</li>
     * <li>Any other key is looked up in the data extensions</li>
     * <li>A value after a pipe ( {:key|fallback:} ) is returned when the result is empty</li>
     * </ol>
     *
     * @param context
     * @param str
     * @param stringsToTrim per key, a regex removed from the column value
     * @return the new formatted string
     */
    public String formatObjectValues(Context context, String str, Map<String, String> stringsToTrim, boolean urlEncode) {
        String strNew = str;

        if (strNew != null) {
            // Plain form: word characters, optionally joined by '.' or '|', e.g. {:e.name:} or
            // {:name|Guest:}. The url-encoded form matches "{:" and ":}" percent-encoded and
            // allows at most one dot and no pipe.
            Pattern p = Pattern.compile(urlEncode ? "%7B%3A(\\w+\\.?\\w*)%3A%7D" : "\\{:(\\w+[\\.|\\|]?\\w*)+:\\}");

            // The matcher scans the original text. Replacements written to strNew are never
            // rescanned, so a column value that itself contains "{:x:}" stays literal.
            Matcher m = p.matcher(strNew);

            // search for matches
            while (m.find()) {

                String match = m.group();
                // Strips the delimiters, e.g. "{:name|Guest:}" becomes "name|Guest".
                String matchDirty = match.replace(urlEncode ? "%7B%3A" : "{:", "").replace(urlEncode ? "%3A%7D" : ":}", "");

                // uid is an alias for serial
                if (matchDirty.equals("uid")) {
                    matchDirty = KEY_SERIAL;
                }

                // parseMatch replaces every occurrence of the matched text. A repeated placeholder
                // is therefore filled on its first hit, and later hits find nothing left to
                // replace.
                strNew = parseMatch(context, strNew, stringsToTrim, match, matchDirty, urlEncode);
            }
        }

        return strNew;
    }


    /**
     * Returns whether the object is of type dto.  This will mainly be handled by the base
     * objects.  It is a helper method that should not be used too often
     *
     * @param dto
     * @return
     */
    public boolean isType(String dto) {
        return getType().equals(dto);
    }

    /**
     * Gets the stored favorite status of this object
     * @return the favorite status
     */
    public int getFavoriteStatus() {
        // The status comes from UserData by type and serial, independent of this class's
        // isFavorite().
        return UserData.getFavoriteStatus(Controller.getInstance(), getType(), serial());
    }

    /**
     * Implemented for each subclass to handle the pipe logic for each subclass
     *
     * @param context
     * @param strNew
     * @param stringsToTrim
     * @param match
     * @param matchDirty    content inside the curly braces
     * @return the string updated with the new substititions
     */
    protected String parseMatch(Context context, String strNew, Map<String, String> stringsToTrim, String match, String matchDirty, boolean urlEncode) {
        // With no pipe the array has one element, so splits[1] exists only when a fallback was
        // written.
        String[] splits = matchDirty.split("\\|");
        String firstMatch = splits[0];
        // The object's own short type prefix is dropped, so for getTypeShort() "e" the key
        // "e.name" reads the local column "name".
        if (firstMatch.startsWith(getTypeShort() + ".")) {
            firstMatch = firstMatch.replace(getTypeShort() + ".", "");
        }
        if (firstMatch.indexOf(".") != -1) {
            // Check if it's a foreign key or primary field
            String[] foreignKeys = firstMatch.split("\\.");
            // Only keys with exactly two dotted parts are handed on, e.g. "v.name" gives ("v",
            // "name"). Longer chains leave the placeholder as is.
            if (foreignKeys.length == 2) {
                strNew = parseSplitMatch(strNew, stringsToTrim, match, firstMatch, foreignKeys[0], foreignKeys[1], urlEncode);
            }
        } else {
            // Either grab the value from this object's table or from the data extensions
            String objectValue;
            // A real column of this object's table wins over the special "name" key and over data
            // extensions. So for a table with a name column, {:name:} takes the raw column value,
            // and the opted-out label is never applied.
            if (SqliteDB.fieldExists(getDb(), getTableName(), firstMatch)) {
                objectValue = getString(firstMatch);
                // A NULL column becomes "" so the placeholder is removed rather than left in the
                // text.
                if (objectValue == null) {
                    objectValue = "";
                }

                if (stringsToTrim != null) {
                    // Values are regular expressions passed to replaceAll, so characters such as
                    // '.' and '+' keep their regex meaning.
                    String stringToTrim = stringsToTrim.get(firstMatch);
                    if (!TextUtils.isEmpty(stringToTrim)) {
                        objectValue = objectValue.replaceAll(stringToTrim, "");
                    }
                }
            } else if (firstMatch.equals(KEY_NAME)) {
                objectValue = name();
                if (objectValue == null) {
                    // A missing name is shown as the configured opted-out attendee label.
                    objectValue = Settings.getString("SEMANTICS_opted_out_attendee_name", R.string.SEMANTICS_opted_out_attendee_name);
                }
            } else {
                objectValue = getDataExtensionByKey(firstMatch);
            }

            // A null value (no data extension for the key) leaves the placeholder text in the
            // string unchanged.
            if (objectValue != null) {
                if (urlEncode) {
                    try {
                        // Encoding happens after trimming, using form encoding, so "a b&c" becomes
                        // "a+b%26c".
                        objectValue = URLEncoder.encode(objectValue, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, "parseMatch", ex);
                    }
                }

                strNew = strNew.replace(match, objectValue);
            }
        }

        // The pipe fallback is used only when the whole result string is empty, not when just this
        // placeholder's value is. For example "{:title|None:}" with an empty title gives "None",
        // but "Title: {:title|None:}" gives "Title: ".
        if (TextUtils.isEmpty(strNew) && splits.length >= 2) {
            strNew = splits[1];
        }

        return strNew;
    }

    /**
     * Implemented by data object types that have more complex info or data extensions
     *
     * @param strNew
     * @param stringsToTrim
     * @param match
     * @param fullString
     * @return
     */
    protected String parseSplitMatch(String strNew, Map<String, String> stringsToTrim, String match, String fullString, String dataObject, String dataObjectField, boolean urlEncode) {
        // The base class leaves dotted placeholders unchanged.
        return strNew;
    }

    public String getNavPath() {
        return "";
    }


    /**
     * Get the serial
     *
     * @return serial
     */
    public int serial() {
        return this.mSerial;
    }

    /**
     * Smart accessor - on call, loads additional information from the DB if not
     * previously loaded.
     */
    protected void hydrate() {
        // The flag is set before do_hydrate() runs, so accessors that do_hydrate() calls (name(),
        // getString()) return without recursing. If do_hydrate() throws, the object stays marked
        // hydrated until invalidate() is called.
        if (this.mHydrated == false) {
            // mark as ready before loading
            this.mHydrated = true;

            // now load
            this.do_hydrate();
        }
    }

    /**
     * Used to determine if the entity exists in the DB as a serial of -1 can be the default value
     *
     * @return
     */
    public boolean exist() {
        // The serial is read back from the table, so an object built with a serial that has no row
        // reports false. Unlike getString, this does not hydrate.
        int serial = getInt(DataObject.KEY_SERIAL, -1);
        return serial != -1;
    }

    // PROTECTED abstract API =============================================================

    /**
     * Subclasses implement load logic in order to hydrate current object.
     */
    protected abstract void do_hydrate();

    /**
     * @return - the SQLDB equivalent table name for this object type.
     */
    public abstract String getTableName();

    /**
     * Used to get the name of the entity regardless where the name key is found
     *
     * @return
     */
    public String name() {
        hydrate();
        return mName;
    }

    /**
     * Optional field available to be used to simplify the single header data objects
     *
     * @return the subtitle or empty string if not found
     */
    public String subtitle() {
        // This hydrates first; a missing subtitle gives "".
        return getString("subtitle", "");
    }

    /**
     * Used to get the picture url
     *
     * @return
     */
    public String picture_url() {
        hydrate();
        return mPicture_url;
    }

    /**
     * A convenience method to load the picture from the url
     *
     * @param url      of the picture
     * @param listener Listen for when the binary content is downloaded
     * @return this will never return the large version
     */
    public Bitmap picture(String url, FileCache.Listener listener) {
        // Delegates to ImageUtil; the listener reports when the download completes.
        return ImageUtil.getBitmapFromUrl(url, listener);
    }

    /**
     * A convenience method to load the picture
     *
     * @param listener Listen for when the binary content is downloaded
     * @return this will never return the large version
     */
    public Bitmap picture(FileCache.Listener listener) {
        return picture(picture_url(), listener);
    }

    /**
     * Used to get the large picture url
     *
     * @return the large picture url
     */
    public String picture_big_url() {
        hydrate();
        return mPicture_big_url;
    }

    /**
     * Loads the large picture
     *
     * @param listenerBitmap Listen for when the bitmap is loaded
     */
    public void picture_big(Context context, FileCache.ListenerBitmap listenerBitmap) {
        ImageUtil.loadBitmapFromUrl(context, picture_big_url(), false, 0, listenerBitmap);
    }


    /**
     * Gets the registration requirement; the base implementation returns 0
     *
     * @return the registration requirement
     */
    public int getRegistrationRequirement() {
        return 0;
    }

    /**
     * This is an optional call and the implementation on this base will simply return false
     *
     * @return whether the favorite is marked yet
     */
    public boolean isFavorite() {
        return false;
    }

    /**
     * This is an optional call and the implementation on this base does nothing
     */
    public void setFavorite(Context ctx) {

    }

    /**
     * This is an optional call and the implementation on this base does nothing.
     * This will be suitable for data objects needing a specialized value as the registration status
     */
    public void setFavorite(Context ctx, int regStatus) {

    }

    public void removeFavorite(Context ctx) {

    }

    /**
     * Moves the status to the next value
     *
     * @param ctx
     * @return the new favorite status
     */
    public int moveToNextStatus(Context ctx, int registrationStatus) {
        return 0;
    }

    /**
     * The type of data object
     *
     * @return the type name of this data object
     */
    public String getType() {
        // Subclasses return their table-like type name; it is also part of hashCode().
        return "DataObject";
    }

    /**
     * @return the 1 or 2 character long initials for the data object type.
     */
    public String getTypeShort() {
        return "do";
    }

    /**
     * @return a cursor loader to retrieve the data extensions for this object
     */
    public SqlCursorLoader getDataExtensionsByKeyCursorLoader(String key) {
        SqlQuery query = getDataExtensionsByKeySqlQuery(key);
        return new SqlCursorLoader(Controller.getContext(), query);
    }

    /**
     * Keep this method protected to enforce this call should only be called by implementers
     *
     * @param key
     * @return
     */
    protected SqlQuery getDataExtensionsByKeySqlQuery(String key) {
        SqlQuery q = new SqlQuery();

        // sort_order is exposed as _id because cursor adapters need an _id column. value must stay
        // at index 1, where getDataExtensionByKey reads it.
        q.sqlAppend("SELECT sort_order as _id, value, title, subtitle, link, picture_url, table_name, serial_ref, serial"
                + " FROM data_extensions WHERE key = ? AND table_name = ? AND serial_ref = ? ORDER BY sort_order");

        q.sqlArgsAppend(key);
        // data_extensions.table_name holds the short type code (getTypeShort), not the real table
        // name.
        q.sqlArgsAppend(getTypeShort());
        q.sqlArgsAppend(Integer.toString(serial()));

        return q;
    }


    /**
     * @return the data extension using the key specified
     */
    public String getDataExtensionByKey(String key) {
        SqlQuery q = getDataExtensionsByKeySqlQuery(key);

        Cursor cur = null;
        try {
            // Query errors are logged and treated as "no extension", returning null.
            cur = Database.getDB().query(q);
        } catch (Exception ex) {
            Log.e(TAG, "getDataExtensionByKey", ex);
        }

        String result = null;
        if (cur != null) {
            if (cur.moveToFirst()) {
                // The first row by sort_order wins; column 1 is value.
                result = cur.getString(1);
            }
            cur.close();
        }

        return result;
    }

    /**
     * NOTE: Remember to close the provided cursor after use to prevent a memory leak
     *
     * @return a cursor with all the data extension for this object (best to
     * close at the end)
     */
    public Cursor getAllDataExtensionsCursor(Context context) {
        // The caller owns the returned cursor and must close it.
        SqlQuery q = getAllDataExtensionsSqlQuery();

        return getDb().query(q);
    }

    private SqliteDB getDb() {
        return Database.getDB(Controller.getContext());
    }


    protected SqlQuery getAllDataExtensionsSqlQuery() {
        SqlQuery q = new SqlQuery();
        // This projection adds key and drops serial, so column indexes differ from the by-key
        // query.
        q.sqlAppend("SELECT sort_order as _id, key, value, title, subtitle, link, picture_url, table_name, serial_ref"
                + " FROM data_extensions WHERE table_name = ? AND serial_ref = ? ORDER BY sort_order");

        q.sqlArgsAppend(getTypeShort());
        q.sqlArgsAppend(Integer.toString(serial()));

        return q;
    }

    /**
     * @return a query for the data extensions whose title contains the given text
     */
    protected SqlQuery getDataExtensionsByTitleSqlQuery(Context mContext, String query) {
        SqlQuery q = new SqlQuery();
        q.sqlAppend("SELECT sort_order as _id, value, title, subtitle, link, picture_url, table_name, serial_ref"
                + " FROM data_extensions WHERE title LIKE ? AND table_name = ? AND serial_ref = ? ORDER BY sort_order");

        // The text is matched as a substring; any % or _ it contains keep their LIKE meaning.
        q.sqlArgsAppend("%" + query + "%");
        q.sqlArgsAppend(getTypeShort());
        q.sqlArgsAppend(Integer.toString(serial()));

        return q;
    }


    /**
     * @return the original serial of this object
     */
    public String original_serial() {
        return getString("original_serial");
    }

    /**
     * For some objects, there's the notion of a reference (venue, category)
     * of another object. This method returns the object serial
     * locally for such object
     *
     * @param type
     * @param originalSerial
     * @return
     */
    @Nullable
    public static Long getSerial_from_originalSerial(@Nullable String type, @Nullable String originalSerial) {
        Long serial = null;

        if (type == null || originalSerial == null) {
            return serial;
        }

        // Only these four types map to a table; any other type gives null.
        String table = null;

        switch (type) {
            case "event": {
                table = "event";
                break;
            }
            case "event_type": {
                table = "event_type";
                break;
            }
            case "venue": {
                table = "venue";
                break;
            }
            case "attendee": {
                table = "attendee";
                break;
            }
        }

        if (table != null) {
            // Quotes are doubled inside the literal, so "O'Neil" is matched as 'O''Neil'. The -1
            // default stands for "no row".
            serial = DataObject.db_long("SELECT serial FROM " + table + " WHERE original_serial = '" + originalSerial.replace("'", "''") + "'", -1);
            if (serial == -1) {
                serial = null;
            }
        }

        return serial;
    }

    public static DataObject getObject(String objectType, long objectSerial) {
        DataObject dataObj = null;
        // "event_type" and "index" both give Index, "Lead" is matched case-sensitively, and
        // unknown types give null.
        switch (objectType) {
            case "event":
                dataObj = new Event(objectSerial);
                break;
            case "event_type":
            case "index":
                dataObj = new Index(objectSerial);
                break;
            case "venue":
                dataObj = new Venue(objectSerial);
                break;
            case "attendee":
                dataObj = new Attendee(objectSerial);
                break;
            case "advertising_banners":
                dataObj = new AdOld((int) objectSerial);
                break;
            case "Lead":
                dataObj = new Lead(objectSerial);
                break;
            default:
                break;
        }
        return dataObj;
    }

    public static DataObject getObjectShort(String objectTypeShort, long objectSerial) {
        DataObject dataObj = null;
        // These are the short codes also used in discover rows and data_extensions.table_name.
        // Unknown codes are logged and give null.
        switch (objectTypeShort) {
            case "e":
                dataObj = new Event(objectSerial);
                break;
            case "et":
                dataObj = new Index(objectSerial);
                break;
            case "v":
                dataObj = new Venue(objectSerial);
                break;
            case "a":
                dataObj = new Attendee(objectSerial);
                break;
            case "ad":
                dataObj = new AdOld(objectSerial);
                break;
            default:
                Log.e("Discover.getObjectShort()", "Object type unknown: " + objectTypeShort);
                break;
        }
        return dataObj;
    }

    public static DataObject getObjectByTableName(String tableName, long objectSerial) {
        DataObject dataObj = null;
        // tableName must not be null. Unlike getObject, "index" and "Lead" are not recognised
        // here.
        if (tableName.equals("event")) {
            dataObj = new Event(objectSerial);
        } else if (tableName.equals("event_type")) {
            dataObj = new Index(objectSerial);
        } else if (tableName.equals("venue")) {
            dataObj = new Venue(objectSerial);
        } else if (tableName.equals("attendee")) {
            dataObj = new Attendee(objectSerial);
        } else if (tableName.equals("advertising_banners")) {
            dataObj = new AdOld((int) objectSerial);
        }
        return dataObj;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        hydrate();
        // Hydrate first, then read the column directly from the database on every call; column
        // values are not cached.
        return getString(key, defaultValue, getTableName(), mSerial);
    }

    /**
     * A NULL column or a missing row both give defaultValue.
     */
    public static String getString(String key, String defaultValue, String tableName, int serial) {
        String result = Database.getDB().getString(tableName, key, "serial = ?", new String[]{String.valueOf(serial)}, null, null, null, defaultValue);

        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    public Integer getInt(String key, Integer defaultValue) {
        // Unlike getString, this reads straight from the table without hydrating first.
        return Database.getDB().getInt(getTableName(), key, "serial = ?", new String[]{String.valueOf(mSerial)}, null, null, null, defaultValue);
    }

    public Bitmap getImage(String key) {
        Bitmap result = null;
        byte[] data = Database.getDB().getBlob(getTableName(), key, "serial = ?", new String[]{String.valueOf(mSerial)}, null, null, null);
        if (data != null) {
            try {
                // decodeByteArray returns null for undecodable data. Anything thrown is logged and
                // null is returned.
                result = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Throwable t) {
                Log.e(this.getClass().getSimpleName() + ".getImage(" + key + ")", t.toString());
            }
        }
        return result;
    }


    /**
     * Run a query and parse the result as a string; return a default
     * value if no record/NULL and an empty string if empty
     *
     * @param sql         - query, first row, first column
     * @param defaultNull - returned if no record/NULL
     * @return result or default
     */
    public static String db_ascii(String sql, String defaultNull) {
        // NULL or no row gives defaultNull; an empty string stays "". For example db_ascii(sql,
        // "n/a") on '' returns "".
        return db_string(sql, defaultNull, "");
    }

    /**
     * Run a query and parse the result as a string
     *
     * @param sql         - query
     * @param defaultNull - provided if NULL or no record found
     * @return value or default
     */
    public static String db_string(String sql, String defaultNull) {
        // Both NULL and empty string map to defaultNull here.
        return db_string(sql, defaultNull, defaultNull);
    }

    public static String db_string(String sql, String defaultNull, String defaultEmpty) {
        String s = Database.getDB().getString(sql);
        if (s == null) {
            return defaultNull;
        }
        if (s.equals("")) {
            return defaultEmpty;
        }
        return s;
    }

    /**
     * Run a query and parse the result as a double precision
     *
     * @param sql         - query
     * @param defaultNull - provided if NULL or no record found
     * @return parsed value or default
     */
    static Double db_double(String sql, Double defaultNull) {
        Double result = Database.getDB().get_double(sql);
        return (result != null) ? result : defaultNull;
    }

    /**
     * Run a query and parse the result as an integer
     *
     * @param sql         - query
     * @param defaultNull - provided if NULL or no record found
     * @return parsed value or default
     */
    public static int db_int(String sql, int defaultNull) {
        // The value is read as a double and truncated, so 2.9 becomes 2. Integers above 2^53 may
        // already be rounded by the double.
        Double result = Database.getDB().get_double(sql);

        return (result != null) ? result.intValue() : defaultNull;
    }

    /**
     * Run a query and parse the result as an long int
     *
     * @param sql         - query
     * @param defaultNull - provided if NULL or no record found
     * @return parsed value or default
     */
    static public long db_long(String sql, long defaultNull) {
        Double result = Database.getDB().get_double(sql);

        // Same as db_int: truncated toward zero, and exact only up to 2^53 (9007199254740992).
        return (result != null) ? result.longValue() : defaultNull;
    }

    /**
     * Run a query and parse the result as a boolean. Returns true iff the first result column is 1. Returns
     * the default if no result or NULL is returned.
     *
     * @param sql
     * @return
     */
    boolean db_boolean(String sql, boolean defaultNull) {
        boolean db_boolean;
        Double result = Database.getDB().get_double(sql);
        if (result != null) {
            // Only exactly 1 counts as true; 0, 2 or -1 are false.
            if (result.doubleValue() == 1.0) {
                db_boolean = true;
            } else {
                db_boolean = false;
            }
        } else {
            db_boolean = defaultNull;
        }
        return db_boolean;
    }

    /**
     * Run a query and parse the result as a byte array
     *
     * @param sql - query
     * @return parsed value
     */
    byte[] db_blob(String sql) {
        return Database.getDB().get_blob(sql);
    }

    /**
     * This is just a helper method to help bitmap load a byte array dynamically
     *
     * @param data
     * @return bitmap after decoding the byte array
     */
    public static Bitmap bitmapFromBlob(byte[] data) {
        Bitmap b = null;
        if (data != null) {
            // Unlike db_image, nothing is caught here.
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return b;
    }

    /**
     * Run a query and parse the result as an image - if the data is corrupted
     * the error is logged and null is returned
     *
     * @param sql - query
     * @return parsed value
     */
    public Bitmap db_image(String sql) {
        Bitmap result = null;
        byte[] data = Database.getDB().get_blob(sql);
        if (data != null) {
            try {
                result = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Throwable t) {
                // The SQL text is part of the log tag for this failure.
                Log.e(this.getClass().getSimpleName() + ".db_image(" + sql + ")", t.toString());
            }
        }
        return result;
    }

    /**
     * Check the database to see if a data object already exists for given wildcardSerial
     *
     * @param wildcardSerial
     * @return
     */
    public boolean existsInDb(final String wildcardSerial) {
        return false;
    }

    /**
     * This allows us to create a data object and load records for it using the local app id.
     * A call to this should always be followed by:
     * <p/>
     * <code>int serial = wildcardSerialArg.serial();</code>
     *
     * @param wildcardSerial
     * @return
     */
    public DataObject createWithUid(String wildcardSerial) {
        return null;
    }

    /**
     * Little helper method that gets the data object implementer based
     * off of the type provided.
     *
     * @param type must be a primary table name, i.e, event or event_type
     * @return
     */
    public static DataObject helperForTypeOrPath(final String type, final String mPath) {
        return null;
    }

    /**
     * This allows us to find an object using the original serial
     *
     * @param originalSerial
     * @return
     */
    public DataObject findByOriginalSerial(final String originalSerial) {
        return null;
    }

    /**
     * This provides the local table name for this data object.
     * For example EventObj will return event and this is used in the find by table serial.
     *
     * @return
     */
    public String dbTableName() {
        return null;
    }

    /**
     * This is implemented by classes that can provide a unique identifying key for the class.
     * Important: this should be a local app serial.
     *
     * @return
     */
    public String uid() {
        // By default the uid is the local serial as text.
        return String.valueOf(mSerial);
    }

    /**
     * @return the name of the type of object
     */
    public String dbTypeName() {
        return null;
    }

    /**
     * Creates the data object matching the given path
     *
     * @param path
     * @param serial
     * @return
     */
    public static DataObject getObjectFromPath(String path, final long serial) {
        DataObject dataObj = null;
        // All slashes are removed, so "/event/" becomes "event". Plural paths map to the category
        // classes, and "messages" maps to Attendee.
        String pathClean = path.replace("/", "");

        switch (pathClean) {
            case "event":
                dataObj = new Event(serial);
                break;
            case "event_type":
            case "index":
                dataObj = new Index(serial);
                break;
            case "messages":
            case "attendee":
                dataObj = new Attendee(serial);
                break;
            case "venue":
                dataObj = new Venue(serial);
                break;
            case "events":
            case "event_categories":
                dataObj = new EventCategory(serial);
                break;
            case "venues":
            case "venue_categories":
                dataObj = new VenueCategory(serial);
                break;
            case "indexes":
            case "index_categories":
                dataObj = new IndexCategory(serial);
                break;
            case "meeting":
                dataObj = new Meeting(serial);
                break;
            default:
                dataObj = null;
                break;
        }

        return dataObj;
    }

    /**
     * This will evaluate which detail display type to use and then evaluate the column to
     * view at.  If present, then the column given for the detail display type should be used
     * above the default type column name.
     *
     * @return true if the detail_display_type column is present on current data object
     */
    public boolean hasDetailDisplayTypeCol() {
        return false;
    }

    /**
     * A helper method that will return a random serial for a given type
     *
     * @param type
     * @return "-1" or the serial as a string
     */
    public static String getRandomSerialForType(DataObjectType type) {
        // The enum constant's name is used as the table name, so it must match the table exactly.
        // "-1" is returned for an empty table.
        final String rawSql = "Select serial From " + type.name() + " ORDER BY RANDOM() limit 1";
        Cursor cur = Database.getDB().query(rawSql);

        String serial = "-1";
        try {
            // A fresh cursor sits before the first row, so moveToNext() lands on row 0.
            if (cur.moveToNext()) {
                serial = cur.getString(0);
            }
        } finally {
            cur.close();
        }

        return serial;
    }

    public SqlCursorLoader parentCursorLoader(Context context) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT DISTINCT ");
        if (getType().equals("event")) {
            query.sqlAppend(Event.getProjectionEvents().columnsSql());
            query.sqlAppend(" FROM event");
            // Parents are the events linked as event_parent where this event is event_child, bound
            // to the single ? below.
            query.sqlAppend(" JOIN event_event_links ON event_event_links.event_parent = event.serial");
            query.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
            query.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");
            boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
            if (showCatColorInSchedule) {
                // These are inner joins, so with the setting on, parents without a category having
                // background_color are dropped.
                query.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category");
            }
            query.sqlAppend(" WHERE event_event_links.event_child = ?");
            if (showCatColorInSchedule) {
                query.sqlAppend(" AND main_event_category.background_color IS NOT NULL");
            }
            // GROUP BY collapses the duplicate rows produced by the category and venue joins.
            query.sqlAppend(" GROUP BY event.serial");
        } else if (getType().equals("event_type")) {
            query.sqlAppend(Index.PROJECTION_INDEX.columnsSql());
            query.sqlAppend(" FROM event_type");
            query.sqlAppend(" JOIN event_type_event_type_links ON event_type_event_type_links.event_type_parent = event_type.serial");
            query.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
            query.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
            query.sqlAppend(" WHERE event_type_event_type_links.event_type_child = ?");
            query.sqlAppend(" GROUP BY event_type.serial");

            final String indexAlphaSortKey = "event_type.name_index COLLATE NOCASE, event_type.name COLLATE NOCASE";
            String orderByColumn = "event_type_category.sort_order, "
                    + "event_type_event_type_category_links.group_name, "
                    + "event_type_category.name, "
                    + "event_type.sort_order, "
                    + indexAlphaSortKey;
            query.sqlAppend(" ORDER BY " + orderByColumn);
        } else if (getType().equals("venue")) {
            // Only the parent serial is returned, as _id. parent_ref of 0 or below means no
            // parent, and such rows yield an empty cursor.
            query.sqlAppend("venue.parent_ref _id");
            query.sqlAppend(" FROM venue");
            query.sqlAppend(" WHERE venue.serial = ?");
            query.sqlAppend(" AND venue.parent_ref > 0");
        }

        query.sqlArgsAppend(Integer.toString(serial()));
        return new SqlCursorLoader(context, query);
    }

    public SqlCursorLoader relatedCursorLoader(Context context) {
        SqliteDB db = getDb();
        String sql = null;
        String[] args = null;
        if (getType().equals("event")) {
            Event e = (Event) this;
            // related() is inserted verbatim inside IN (...), so it must be a comma-separated
            // serial list such as "12,15,40".
            String related = e.related();
            if (!TextUtils.isEmpty(related)) {
                sql = "SELECT " + Event.getProjectionEvents().columnsSql() + " FROM event LEFT JOIN venue ON event.venue = venue.serial LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial WHERE event.serial IN (" + related + ")  ORDER BY event.time_start";
            }
        } else if (getType().equals("event_type")) {
            // no related items for indexes
        } else if (getType().equals("venue")) {
            // The link table may be absent from the database; then there is no related query.
            if (SqliteDB.tableExists(db, "venue_related_venue_links")) {
                sql = "select related_venue as _id from venue_related_venue_links where venue = ?1";
                args = new String[]{Integer.toString(serial())};
            }
        }
        // null is returned when there is nothing to load, so callers must check before starting
        // the loader.
        return sql != null ? new SqlCursorLoader(context, db.getSQLiteDatabase(), sql, args) : null;
    }

    /**
     * Sets the loader to obtain the venue for the item
     *
     * @return a cursor loader with the venues
     */
    public SqlCursorLoader venueCursorLoader(Context context) {
        SqlQuery query = new SqlQuery();
        if (getType().equals("event")) {
            query.sqlAppend("SELECT event.venue AS _id  FROM event WHERE event.serial = ?");
        } else if (getType().equals("event_type")) {
            query.sqlAppend("SELECT event_type.venue_ref AS _id  FROM event_type WHERE event_type.serial = ?");
        }

        query.sqlArgsAppend(Integer.toString(serial()));

        return new SqlCursorLoader(context, query);
    }

    /**
     * Obtain a categories for the item in details (Event is the only current one where it filters on a field "show_on_detail")
     *
     * @return a cursor loader of categories for this data object
     */
    public SqlCursorLoader categoriesCursorLoaderForDetails(Context context) {
        SqlQuery query = new SqlQuery();

        String linkTable;
        String catTable;
        String catColumn;
        String eventColumn;
        String showOnDetailsWhere = "";

        if (getType().equals("event")) {
            linkTable = "event_event_category_links";
            catTable = "event_category";
            catColumn = "event_category";
            eventColumn = "event";

            // The show_on_detail filter applies only when that column exists; otherwise every
            // linked category is shown.
            if (SqliteDB.fieldExists("event_category", "show_on_detail")) {
                showOnDetailsWhere = " AND cat.show_on_detail = 1";
            }
        } else {
            if (getType().equals("event_type")) {
                linkTable = "event_type_event_type_category_links";
                catTable = "event_type_category";
                catColumn = "event_type_category";
                eventColumn = "event_type";
            } else {
                linkTable = "venue_venue_category_links";
                catTable = "venue_category";
                catColumn = "venue_category";
                eventColumn = "venue";
            }
        }

        // num counts links from all objects to each category (through all_links), not just this
        // object's link.
        query.sqlAppend("SELECT DISTINCT cat.serial AS _id" +
                ", count(all_links." + eventColumn + ") as num" +
                ", cat.name" +
                ", cat.picture_url" +
                " FROM " + linkTable + " links" +
                " JOIN " + catTable + " cat ON links." + catColumn + " = cat.serial" +
                " LEFT JOIN " + linkTable + " all_links ON all_links." + catColumn + " = cat.serial" +
                " WHERE links." + eventColumn + " = ?1" +
                showOnDetailsWhere +
                " GROUP BY cat.serial " +
                " ORDER BY cat.sort_order ASC, cat.name COLLATE NOCASE ASC"
        );

        query.sqlArgsAppend(Integer.toString(serial()));

        return new SqlCursorLoader(context, query);
    }

    public String categoriesCSV() {
        SqlQuery query = new SqlQuery();

        String linkTable;
        String catTable;
        String catColumn;
        String eventColumn;
        if (getType().equals("event")) {
            linkTable = "event_event_category_links";
            catTable = "event_category";
            catColumn = "event_category";
            eventColumn = "event";
        } else if (getType().equals("event_type")) {
            linkTable = "event_type_event_type_category_links";
            catTable = "event_type_category";
            catColumn = "event_type_category";
            eventColumn = "event_type";
        } else {
            linkTable = "venue_venue_category_links";
            catTable = "venue_category";
            catColumn = "venue_category";
            eventColumn = "venue";
        }

        // GROUP BY on the object column folds all category names into one comma-separated row,
        // e.g. "Keynote, Workshop".
        query.sqlAppend("SELECT group_concat(cat.name, ', ')" +
                " FROM " + linkTable + " links" +
                " JOIN " + catTable + " cat ON links." + catColumn + " = cat.serial" +
                " WHERE links." + eventColumn + " = ?1" +
                " GROUP BY links." + eventColumn +
                " ORDER BY cat.sort_order ASC, cat.name COLLATE NOCASE ASC"
        );

        query.sqlArgsAppend(Integer.toString(serial()));

        SqliteDB db = getDb();
        String categories = db.getString(query);

        return categories;
    }

    public String buildSharePictureUrl(Context context) {
        // Fallback order: big picture, then small picture, then the app icon url.
        String url = picture_big_url();

        if (TextUtils.isEmpty(url)) {
            url = picture_url();
        }
        if (TextUtils.isEmpty(url)) {
            url = buildShareAppPictureUrl(context);
        }

        return url;
    }

    /**
     * Builds the url to the app icon.
     *
     * @param context used to obtain the app cid and pid.
     * @return
     */
    public static String buildShareAppPictureUrl(Context context) {
        // The url is built from the app's cid then pid.
        String pid = Model.getPid();
        String cid = context.getString(R.string.cid);
        String appIconUrl = String.format("http://assets.app-host.example/apps/%s/%s/appicon.png", cid, pid);

        return appIconUrl;
    }

    public String getGroupMeMessage(Context context) {
        String msg = ShareUtil.buildShareString(context, "SEMANTICS_detail_groupme_msg", this);
        return msg;
    }

    public String getTwitterMessage(Context context) {
        // Keys take the form SEMANTICS_detail_<type>_..., e.g.
        // "SEMANTICS_detail_event_twitter_msg_body".
        String msg = ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_twitter_msg_body", this);
        return msg;
    }

    public String getEmailSubject(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_email_msg_subject", this);
    }

    public String getEmailMessage(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_email_msg_body", this);
    }

    public String getSmsMessage(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_sms_msg_body", this);
    }

    public String getFacebookMessage(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_facebook_msg_description", this);
    }

    public String getFacebookTitle(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_facebook_msg_title", this);
    }

    public String getFacebookCaption(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_facebook_msg_caption", this);
    }

    public String getFacebookLink(Context context) {
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_facebook_msg_link", this);
    }

    public String getLinkedInMessage(Context context) {
        String message = ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_linkedin_msg_description", this);
        // An empty LinkedIn string falls back to the matching Facebook key; the same applies to
        // the title and link below.
        if (TextUtils.isEmpty(message)) {
            message = ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_facebook_msg_description", this);
        }

        return message;
    }

    public String getLinkedInTitle(Context context) {
        String title = ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_linkedin_msg_title", this);
        if (TextUtils.isEmpty(title)) {
            title = ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_facebook_msg_title", this);
        }

        return title;
    }

    public String getLinkedInLink(Context context) {
        String link = ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_linkedin_msg_link", this);
        if (TextUtils.isEmpty(link)) {
            link = ShareUtil.buildShareString(context, "SEMANTICS_detail_" + getShareSemanticsType() + "_facebook_msg_link", this);
        }

        return link;
    }

    /**
     * The type name used in the share semantics keys; the event_type table is shared as "index".
     *
     * @return
     */
    public String getShareSemanticsType() {
        // For example event_type gives "index" and "Event" gives "event".
        return (getType().equals("event_type")) ? "index" : getType().toLowerCase();
    }

    // Discover
    // --------

    /**
     * Retrieves objects with discover_size >= 0 order randomly
     * events, event_types and advertising_banners.
     *
     * @param db The local database
     * @return A direct cursor
     */
    public static Cursor discoverObjectsLegacy(SqliteDB db) {
        StringBuilder sql = new StringBuilder();
        Cursor direct = null;

        try {
            // UNION also drops identical rows across the three tables. The combined result is
            // capped at 250 rows.
            sql.append("SELECT * FROM (");
            sql.append(getDiscoverQueryByTableLegacy("event", "e"));
            sql.append(" UNION ").append(getDiscoverQueryByTableLegacy("event_type", "et"));
            sql.append(" UNION ").append(getDiscoverQueryByTableLegacy("advertising_banners", "ad"));
            sql.append(") ORDER BY discover_sort_order, RANDOM() LIMIT 250");

            direct = db.query(sql.toString(), null);
        } catch (SQLException e) {
            Log.e("com.selbero.azimov.model.DataObject", "EventObj.discoverObjects(topfilter_serial, db)", e);
        }

        return direct;
    }

    private static String getDiscoverQueryByTableLegacy(String table, String shortTable) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT DISTINCT ");

        // UNION needs the same number and order of columns in every branch. Ad rows fill video,
        // music and left image with NULL to keep the ten columns aligned.
        ArrayList<String> columns = new ArrayList<String>(9);
        columns.add("'" + shortTable + "'");
        columns.add("t.serial");
        if (table.equals("advertising_banners")) {
            columns.add("t.text");
            columns.add("t.picture_url");
            columns.add("NULL"); // no video
            columns.add("NULL"); // no music
        } else {
            columns.add("t.name");
            columns.add("t.picture_big_url");
            columns.add("(" + getDataExtensionByKeyQuery("videos", "t.serial", shortTable) + ") AS video_link");
            columns.add("(" + getDataExtensionByKeyQuery("music", "t.serial", shortTable) + ") AS music_link");
        }
        columns.add("t.discover_size");
        columns.add("NULL"); // no background_url
        // left_image_url is taken only for events, and only if the column exists.
        if (table.equals("event") && SqliteDB.fieldExists(Database.getDB(), "event", "left_image_url")) {
            columns.add("t.left_image_url");
        } else {
            columns.add("NULL");
        }
        // A NULL discover_sort_order sorts as 999999, so unordered items come after all ordered
        // ones. Ties are shuffled by RANDOM().
        columns.add("ifnull(t.discover_sort_order,999999) AS discover_sort_order");

        query.append(TextUtils.join(",", columns));

        query.append(" FROM ").append(table).append(" AS t");

        if (!table.equals("advertising_banners")) {
            query.append(" LEFT JOIN top_filter ON t.top_filter_ref = top_filter.serial");
        }

        query.append(" WHERE t.discover_size >= 0");

        if (!table.equals("advertising_banners")) {
            // Non-ad rows need a non-empty big picture.
            query.append(" AND t.picture_big_url IS NOT NULL AND t.picture_big_url <> ''");
        }

        return query.toString();
    }

    /**
     * Retrieves objects with discover_size >= 0 using the group id
     * @param db A database instance
     * @param groupId A group identifier or null
     * @return A sqlite cursor 
     * @throws SQLException In case of query failure
     */
    public static Cursor discoverObjects(SqliteDB db, String groupId) throws SQLException {
        StringBuilder sql = new StringBuilder();

        // Callers read this cursor by position. Keep the order: 0 type, 1 serial, 2 name, 3
        // picture_url, 4 video_link, 5 music_link, 6 size, 7 background_url. Index 8 exists only
        // when event has left_image_url.
        sql.append("SELECT ")
                .append("dl.type,") // index 0
                .append(getDiscoverSelectColumn("serial")).append(",") // index 1
                .append(getDiscoverSelectColumn("name")).append(",") // index 2
                .append(getDiscoverSelectColumn("picture_url")).append(",") // index 3
                .append(getDiscoverSelectColumn("video_link")).append(",") // index 4
                .append(getDiscoverSelectColumn("music_link")).append(",") // index 5
                .append("dl.size,dl.background_url"); // index 6-7

        if (SqliteDB.fieldExists(db, "event", "left_image_url")) {
            sql.append(",").append(getDiscoverSelectColumn("left_image_url")); // index 8
        }
        sql.append(" FROM discover_links dl");

        // Each join is filtered on dl.type, so at most one of e, et or ad matches a row. The
        // others are NULL, which lets the IFNULL/COALESCE columns pick the matching table.
        sql.append(" LEFT JOIN event e ON type='e' AND e.serial=dl.serial_ref");
        sql.append(" LEFT JOIN event_type et ON type='et' AND et.serial=dl.serial_ref");
        sql.append(" LEFT JOIN advertising_banners ad ON type='ad' AND ad.serial=dl.serial_ref");
        if (!TextUtils.isEmpty(groupId)) {
            // groupId is spliced into the SQL unquoted, so it must already be a plain numeric
            // literal.
            sql.append(" WHERE dl.group_id=").append(groupId);
        }
        sql.append(" ORDER BY dl.sort_order, RANDOM() LIMIT 250");

        return db.query(sql.toString(), null);
    }

    public static String getDiscoverSelectColumn(String columnName) {
        String res;
        if (columnName.equals("name")) {
            // Empty strings count as missing, so an ad with text '' falls through to the event or
            // index name.
            res = buildCoalesce("ad.text", "e.name", "et.name") + " name";
        } else if (columnName.equals("picture_url")) {
            res = buildCoalesce("ad.picture_url", "e.picture_big_url", "e.picture_url", "et.picture_big_url", "et.picture_url") + " picture_url";
        } else if (columnName.equals("left_image_url")) {
            res = "e.left_image_url left_image_url";
        } else if (columnName.equals("video_link")) {
            res = "IFNULL((" + getDataExtensionByKeyQuery("videos", "e.serial", "e") + "),(" + getDataExtensionByKeyQuery("videos", "et.serial", "et") + ")) AS video_link";
        } else if (columnName.equals("music_link")) {
            res = "IFNULL((" + getDataExtensionByKeyQuery("music", "e.serial", "e") + "),(" + getDataExtensionByKeyQuery("music", "et.serial", "et") + ")) AS music_link";
        } else {
            // Other columns take the ad value, then the event value, then the index value; empty
            // strings are not skipped here.
            res = "IFNULL(IFNULL(ad." + columnName + ", e." + columnName + "), et." + columnName + ") " + columnName;
        }

        return res;
    }

    /**
     * Supply a list of true columns to check with an optional alias attached to the column. The format would be
     * table.column alias where table.column is suppose to be your column name and of course the alias is optional.
     *
     * @param fields
     * @return
     */
    private static String buildCoalesce(String... fields) {
        String result = "";

        if (fields.length == 1) {
            result = fields[0];
        } else if (fields.length > 1) {
            for (int i = 0, l = fields.length; i < l; i++) {
                String coalesce = fields[i];
                if (result.equals("")) {
                    result = coalesce;
                } else {
                    // Each step wraps the previous expression so that an empty string counts as
                    // missing. For ("a","b","c") this gives COALESCE( CASE COALESCE( CASE a WHEN
                    // '' THEN null ELSE a END, b ) WHEN '' THEN null ELSE ... END, c ). The last
                    // field is returned even when it is empty. Zero fields give "".
                    result = "COALESCE( CASE " + result + " WHEN '' THEN null ELSE " + result + " END, " + coalesce + " )";
                }
            }
        }

        return result;
    }

    public static String getDataExtensionByKeyQuery(String field, String serialExpression, String shortTable) {
        StringBuilder sql = new StringBuilder();

        // value is preferred over link, and the lowest sort_order wins. field and shortTable are
        // written in as quoted literals, so they must not contain quotes.
        sql.append("SELECT IFNULL(de.value,de.link) FROM data_extensions de WHERE de.serial_ref = ").append(serialExpression);
        sql.append(" AND de.table_name = '").append(shortTable).append("'");
        sql.append(" AND de.key = '").append(field).append("'");
        sql.append(" ORDER BY de.sort_order LIMIT 1");

        return sql.toString();
    }

    /**
     * Navigates to the nearest navigation fragment and returns the handle. This will happen if the fragment provided
     * is nested multiple layers.
     *
     * @param fragment
     * @return
     */
    public static Fragment getNavigationFragment(final Fragment fragment) {
        Fragment result = null;

        if ((fragment != null) && (fragment.getActivity() != null)) {
            result = fragment;

            // This climbs parents until a Navigation_Activity_Fragment is found. If none exists,
            // the topmost ancestor is returned, not null. The result is null only for a null or
            // detached fragment.
            while (!(result instanceof Navigation_Activity_Fragment)) {
                Fragment newFragment = result.getParentFragment();

                if (newFragment == null) {
                    break;
                } else {
                    result = newFragment;
                }
            }
        }

        return result;
    }

    /**
     * Launches the details page in place of the calling fragment. The handling of this is made to be dynamic and
     * the parenting activity should be a navigation type activity.
     *
     * @param fromFragment   the calling fragment; this should be mainly the presented list fragment
     * @param extras         extra arguments for the fragment to show
     * @param fragmentToShow the fragment to show
     */
    public static void launchDetailsPage(Fragment fromFragment, Bundle extras, Fragment fragmentToShow) {

        Bundle returnArgumentsBundleToUse;

        if (fromFragment instanceof Navigation_Activity_Fragment) {
            Navigation_Activity_Fragment navigationBaseFragment = (Navigation_Activity_Fragment) fromFragment;

            // The navigation fragment's arguments are copied, so the removals below do not touch
            // its own bundle. In the other branch the calling fragment's bundle is edited in
            // place.
            returnArgumentsBundleToUse = new Bundle(navigationBaseFragment.getFragmentArgsBundle());
        } else {
            // In all other cases, pass the same one
            returnArgumentsBundleToUse = fromFragment.getArguments();
        }

        // Guard against the arguments being null
        if (returnArgumentsBundleToUse == null) {
            returnArgumentsBundleToUse = new Bundle();
        }

        // ensure that a details page is only being initially referred to via one single serial provider
        returnArgumentsBundleToUse.remove("com.selbero.azimov.model.Event.KEY_SERIAL");
        returnArgumentsBundleToUse.remove("com.selbero.azimov.model.Index.KEY_SERIAL");
        returnArgumentsBundleToUse.remove("serial");
        returnArgumentsBundleToUse.remove("com.selbero.azimov.model.Attendee.KEY_SERIAL");

        // Only index lists keep the action bar title
        if (!fromFragment.getClass().getSimpleName().contains("IndexList_Activity_Fragment")) {
            returnArgumentsBundleToUse.remove("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE");
        }

        returnArgumentsBundleToUse.remove("ARGS_DEEP_LINK");

        // Tack on the previous fragment as an arg
        extras.putString("com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_CLASSNAME", fromFragment.getClass().getName());
        extras.putBundle("com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_ARGS", fromFragment.getArguments());

        // Pass in extra
        returnArgumentsBundleToUse.putAll(extras);

        fragmentToShow.setArguments(returnArgumentsBundleToUse);

        // On a tablet dual pane use the child fragment manager, otherwise the activity's support fragment manager.
        FragmentTransaction ft;
        // In dual pane the details replace only the right pane inside the calling fragment.
        // Otherwise they replace the whole content frame of the activity.
        if (Util.isTabletDualPane(fromFragment)) {
            ft = fromFragment.getChildFragmentManager().beginTransaction();
            ft.replace(R.id.layout_right, fragmentToShow);
        } else {

            ft = fromFragment.getActivity().getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.content_frame, fragmentToShow);
        }

        // Add the page to the backstack
        ft.addToBackStack(null);
        // commit() is asynchronous, and it throws IllegalStateException if called after the
        // activity has saved its state.
        ft.commit();
    }


    /**
     * All details pages should use this method to obtain its details display type.
     * This allows the same type to be shown in different formats.
     *
     * @return the detail display type defined by the data object
     */
    public String getDetailsDisplayType() {
        // Without a details_display_type column value, the short type code is used.
        return getString("details_display_type", getTypeShort());
    }

    /**
     * This call looks at what it is and provides the correct placeholder type that should be used.
     *
     * @return the placeholder type to use in all placeholder calls
     */
    public ViewUtil.PLACEHOLDER_TYPE getPlaceholderType() {

        ViewUtil.PLACEHOLDER_TYPE placeholderType;
        // Leads share the attendee placeholder.
        if (TextUtils.equals(getType(), "Lead")) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.ATTENDEE;
        } else if (TextUtils.equals(getType(), "event")) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.EVENT;
        } else if (TextUtils.equals(getType(), "event_type")) {
            String detailDisplayType = getDetailsDisplayType();
            // This is a substring test, so any display type containing "et_speak" gets the speaker
            // placeholder.
            if (detailDisplayType.contains("et_speak")) {
                placeholderType = ViewUtil.PLACEHOLDER_TYPE.SPEAKER;
            } else if (detailDisplayType.contains("et_exhib")) {
                placeholderType = ViewUtil.PLACEHOLDER_TYPE.EXHIBITOR;
            } else {
                placeholderType = ViewUtil.PLACEHOLDER_TYPE.INDEX;
            }
            // event type could be a generic index and if so, it won't use one of the details display type and
            // instead will default to the generic event type but of course with a name_index in place
        } else if (TextUtils.equals(getType(), "venue")) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.VENUE;
        } else {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.GENERIC;
        }

        return placeholderType;
    }

    /**
     * @return True if the table provided is empty or has no serials or false if records exists
     */
    public static boolean isTableEmpty(Context context, String tableName) {
        // count(*) over the whole table; the default 0 also reports empty when the count cannot be
        // read.
        int count = Database.getDB(Controller.getContext()).getInt(tableName, "count(*)", null, null, null, null, null, 0);
        return count <= 0;
    }

    // PROTECTED query helper API =========================================================

    public void invalidate() {
        // The next accessor reloads from the database through do_hydrate().
        this.mHydrated = false;
    }

    /**
     * Asks the controller to open up the detail page for the particular object
     */
    public void openDetails() {

        Nav nav = new Nav(this);
        ReplaceInfo info = new ReplaceInfo(nav);
        // Navigation is left to whoever subscribes to ReplaceInfo on the bus.
        BusProvider.post(info);
    }

    // INNER classes ======================================================================

    /**
     * Base class of a query - some interesting stuff to set sql ready query
     */
    static class Query {
        /**
         * All instances
         */
        final static Vector<Query> INSTANCES = new Vector<Query>();

        /**
         * Unlink cursors
         */
        static void relink() {
            int count = INSTANCES.size();
            for (int ii = 0; ii < count; ++ii) {
                INSTANCES.elementAt(ii).reset();
            }
        }

        /**
         * SQL, to be run
         */
        protected final String mSql;

        /**
         * SQL cursor, running
         */
        protected Cursor mCursor;

        /**
         * Constructor with SQL query/template
         *
         * @param sql - SQL template
         */
        Query(String sql) {
            mSql = sql;
            INSTANCES.addElement(this);
        }

        /**
         * Reset - closes the running cursor
         */
        final public void reset() throws SQLiteException {
            if (mCursor != null) {
                mCursor.close();

                mCursor = null;
            }
        }
    }

    /**
     * Non hydrating row query
     */
    public static abstract class RowQuery extends Query {

        /**
         * Constructor (string query)
         *
         * @param sql
         */
        protected RowQuery(String sql) {
            super(sql);
        }

        /**
         * Arguments - overwrite for argument binding
         *
         * @param data_object
         * @return arguments or null via serial
         */
        protected String[] args(DataObject data_object) {
            return new String[]{Integer.toString(data_object.serial())};
        }

        /**
         * Executes the query and hands the first row to onRow
         *
         * @param dataObject
         */
        public void run(DataObject dataObject) {

            String signature = signature(dataObject);

            try {
                // Any cursor left from a previous run of this shared query is closed first.
                reset();

                mCursor = getDb().rawQuery(mSql, args(dataObject));

                if (mCursor != null && mCursor.moveToFirst()) {
                    onRow(dataObject, mCursor);
                }
            } catch (Throwable t) {
                // Any failure is logged under signature() and onRow is skipped, leaving the object
                // as it was.
                Log.e(this, signature, t);
            } finally {
                // The cursor is closed as soon as onRow returns, so onRow must copy out any values
                // it needs and not keep the cursor.
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }

        protected SQLiteDatabase getDb() {
            return Database.getDB().getSQLiteDatabase();
        }

        /**
         * on row load
         *
         * @param dataObject
         * @param cursor
         * @throws SQLException - SQLite exception
         */
        abstract protected void onRow(DataObject dataObject, Cursor cursor) throws SQLException;

        /**
         * Method signature
         *
         * @param dataObject
         * @return the signature for tracking errors
         */
        abstract protected String signature(DataObject dataObject);
    }

    /**
     * DB array query
     */
    abstract static class ArrayQuery extends Query {

        /**
         * Constructor
         *
         * @param sql
         */
        ArrayQuery(String sql) {
            super(sql);
        }

        /**
         * Arguments (for sql binding)
         *
         * @param data_object
         */
        abstract String[] args(DataObject data_object);

        /**
         * Executes and returns array of objects
         *
         * @param data_object
         * @return result (never null)
         */
        DataObject[] run(DataObject data_object) {
            Vector<DataObject> v = new Vector<DataObject>();
            String signature = signature(data_object);
            try {
                reset();

                // The cursor is left open after the rows are read. It stays held in mCursor until
                // the next reset() or relink(). Rows read before an error are still returned.
                mCursor = Database.getDB().query(mSql, args(data_object));
                while (mCursor.moveToNext()) {
                    v.addElement(onRow(data_object, mCursor));
                }
            } catch (Throwable t) {
                Log.e(signature, t.toString());
            }
            DataObject[] result = new DataObject[v.size()];
            v.copyInto(result);
            return result;
        }

        /**
         * on row load
         *
         * @param dataObject
         * @param cursor
         * @return loaded object
         * @throws SQLException - SQLite exception
         */
        abstract DataObject onRow(DataObject dataObject, Cursor cursor) throws SQLException;

        /**
         * Method signature
         *
         * @param dataObject
         * @return the signature for tracking errors
         */
        abstract String signature(DataObject dataObject);
    }

    /**
     * Field query
     */
    abstract static class FieldQuery extends Query {

        FieldQuery(String sql) {
            super(sql);
        }

        String[] args(DataObject data_object) {
            return new String[]{Integer.toString(data_object.serial())};
        }

        abstract String signature(DataObject dataObject);

        Object run(DataObject dataObject, FileCache.Listener listener) {
            Object result = null;
            String signature = signature(dataObject);
            try {
                reset();
                // As with ArrayQuery, the cursor stays open in mCursor until reset() or relink().
                // Only the first row is used.
                mCursor = Database.getDB().query(mSql, args(dataObject));
                if (mCursor.moveToFirst()) {
                    result = onField(dataObject, mCursor, listener);
                }
            } catch (Throwable t) {
                Log.e(signature, t.toString());
            }
            return result;
        }

        /**
         * on field load
         *
         * @param dataObject
         * @param cursor
         * @return loaded object
         * @throws SQLException - SQLite exception
         */
        abstract Object onField(DataObject dataObject, Cursor cursor, FileCache.Listener listener) throws SQLException;
    }

    /**
     * Image query builder
     */
    abstract static class PictureQuery {

        /**
         * The anonymous subclass forwards signature() to the owning PictureQuery. A null sql gives
         * null, which selects the next branch in run().
         */
        static private final PictureBlobQuery blob_(String sql, final PictureQuery query) {
            return (sql == null)
                    ? null
                    :
                    new PictureBlobQuery(sql) {
                        /**
                         * Method signature
                         *
                         * @param dataObject
                         * @return the signature for tracking errors
                         */
                        @Override
                        String signature(DataObject dataObject) {
                            return query.signature(dataObject);
                        }
                    };
        }

        static private final PictureUrlQuery url_(String sql, final PictureQuery query) {
            return (sql == null)
                    ? null
                    :
                    new PictureUrlQuery(sql) {
                        /**
                         * Method signature
                         *
                         * @param dataObject
                         * @return the signature for tracking errors
                         */
                        @Override
                        String signature(DataObject dataObject) {
                            return query.signature(dataObject);
                        }
                    };
        }

        final PictureBlobQuery blob_;
        final PictureUrlQuery url_;

        /**
         * Either SQL may be null; with both null, run() returns the placeholder.
         */
        PictureQuery(String blob_sql, String url_sql) {
            this.blob_ = blob_(blob_sql, this);
            this.url_ = url_(url_sql, this);
        }

        /**
         * Placeholder
         *
         * @param dataObject
         * @return placeholder drawable
         */
        @SuppressWarnings("UnusedParameters") // NOT USED
        Bitmap placeholder(Context context, DataObject dataObject, FileCache.Listener listener) {
            // The generic placeholder is always used, whatever the object type.
            return ImageUtil.drawableToBitmap(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));
        }

        /**
         * Signature
         *
         * @param dataObject
         * @return signature name
         */
        final String signature(DataObject dataObject) {
            // For example serial 12 gives "picture(12)".
            return "picture(" + dataObject.serial() + ")";
        }

        /**
         * Executes and returns the picture from the blob, the url or the placeholder
         *
         * @param dataObject
         */
        final Bitmap run(Context context, DataObject dataObject, FileCache.Listener listener) {

            // The branch is chosen by which SQL was supplied, not by results. A blob query that
            // finds no row or fails to decode returns null; it does not fall back to the url or
            // the placeholder.
            return (blob_ != null)
                    ? (Bitmap) blob_.run(dataObject, listener)
                    :
                    (url_ != null)
                            ? (Bitmap) url_.run(dataObject, listener)
                            :
                            placeholder(context, dataObject, listener);
        }

    }

    /**
     * Pictures stored as url
     */
    abstract static class PictureUrlQuery extends FieldQuery {
        PictureUrlQuery(String sql) {
            super(sql);
        }

        @Override
        abstract String signature(DataObject dataObject);

        @Override
        Object onField(DataObject dataObject, Cursor cursor, FileCache.Listener listener) throws SQLException {
            Object result = null;
            // The url is read from column 0. A null or empty url gives null.
            String url = cursor.getString(0);
            if ((url != null) && !url.equals("")) {
                // The listener is passed to FileCache. A null file gives a null bitmap.
                File file = FileCache.getInstance().getFile(url, listener);
                if (file != null) {
                    try {
                        // decodeFile returns null for data it cannot decode.
                        result = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } catch (Throwable t) {
                        Log.e(signature(dataObject), t.toString());
                    }
                }
            }
            return result;
        }
    }

    /**
     * Pictures stored as blobs
     */
    abstract static class PictureBlobQuery extends FieldQuery {

        PictureBlobQuery(String sql) {
            super(sql);
        }

        @Override
        abstract String signature(DataObject dataObject);

        @Override
        Object onField(DataObject dataObject, Cursor cursor, FileCache.Listener listener) throws SQLException {
            Object result = null;
            // The blob is read from column 0.
            byte[] data = SqliteDB.blob(cursor, 0);
            if (data != null) {
                try {
                    result = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Throwable t) {
                    Log.e(signature(dataObject), t.toString());
                }
            }
            return result;
        }
    }

}
