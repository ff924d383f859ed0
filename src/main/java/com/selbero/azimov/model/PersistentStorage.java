/*
 * Holds the app's local SQLCipher database of custom map pins, image ratings and push messages,
 * plus the pid, pid_category and cache_record tables that the helper creates. open must run before
 * any other method, because every access goes through mDbHelper; it closes any previous helper
 * first. The nested helper builds the version 11 schema directly for new files and steps older
 * files forward in onUpgrade. Several methods close the database handle after one operation, while
 * userLocationsCursor and pushMessagesCursor return open cursors that the caller must close.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * This class is responsible for communication with the application specific, non-secure data store.
 *
 */
public class PersistentStorage {
    private static final String TAG = "PersistentStorage";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     * onCreate must then produce the same schema that the upgrade chain reaches.
     */
    private static final int DATABASE_VERSION = 11;

    private static final String DATABASE_NAME = "persistentstorage.db";

    /**
     * Stays null until open is called, and each later open replaces it.
     */
    private DatabaseHelper mDbHelper;

    private static final String TABLE_USERLOCATIONS = "UserLocations";
    private static final String TABLE_IMAGERATINGS = "ImageRatings";
    private static final String TABLE_PUSHMESSAGES = "PushMessages";

    private static final String USERLOCATIONS_FIELD_ID = "_id";
    private static final String USERLOCATIONS_FIELD_LABEL = "label";
    private static final String USERLOCATIONS_FIELD_LAT = "latitude";
    private static final String USERLOCATIONS_FIELD_LONG = "longitude";
    private static final String USERLOCATIONS_FIELD_ICON = "icon";

    private static final String IMAGERATINGS_FIELD_ID = "_id";
    private static final String IMAGERATINGS_FIELD_IMAGEID = "imageId";
    private static final String IMAGERATINGS_FIELD_RATING = "rating";

    /**
     * These push message column names are public, and the columns in pushMessagesCursor's result
     * carry these names.
     */
    public static final String PUSHMESSAGES_FIELD_ID = "_id";
    public static final String PUSHMESSAGES_FIELD_MESSAGEID = "messageId";
    public static final String PUSHMESSAGES_FIELD_MESSAGE = "message";
    public static final String PUSHMESSAGES_FIELD_DATE = "date_received";
    public static final String PUSHMESSAGES_FIELD_STATE = "state";
    public static final String PUSHMESSAGES_FIELD_KEY = "key";
    public static final String PUSHMESSAGES_FIELD_VALUE = "value";


    /**
     * Latitude and longitude get INTEGER affinity, so SQLite stores a numeric string such as
     * "51.5" as REAL and non-numeric text as TEXT.
     */
    private static final String USERLOCATIONS_CREATE_TABLE =
            "CREATE TABLE " + TABLE_USERLOCATIONS + " ("
            + USERLOCATIONS_FIELD_ID + " INTEGER PRIMARY KEY,"
            + USERLOCATIONS_FIELD_LABEL + " TEXT,"
            + USERLOCATIONS_FIELD_LAT + " INTEGER,"
            + USERLOCATIONS_FIELD_LONG + " INTEGER,"
            + USERLOCATIONS_FIELD_ICON + " TEXT"
            + ");";

    private static final String IMAGERATINGS_CREATE_TABLE =
            "CREATE TABLE " + TABLE_IMAGERATINGS + " ("
                    + IMAGERATINGS_FIELD_ID + " INTEGER PRIMARY KEY,"
                    + IMAGERATINGS_FIELD_IMAGEID + " TEXT,"
                    + IMAGERATINGS_FIELD_RATING + " INTEGER"
                    + ");";

    /**
     * state holds a PushMessageState ordinal, and key/value hold an optional extra pair that
     * getMessageExtraUrl reads back.
     */
    private static final String PUSHMESSAGES_CREATE_TABLE =
            "CREATE TABLE " + TABLE_PUSHMESSAGES + " ("
                    + PUSHMESSAGES_FIELD_ID + " INTEGER PRIMARY KEY,"
                    + PUSHMESSAGES_FIELD_MESSAGEID + " TEXT,"
                    + PUSHMESSAGES_FIELD_MESSAGE + " TEXT,"
                    + PUSHMESSAGES_FIELD_DATE + " TEXT,"
                    + PUSHMESSAGES_FIELD_STATE + " INTEGER, "
                    + PUSHMESSAGES_FIELD_KEY + " TEXT,"
                    + PUSHMESSAGES_FIELD_VALUE + " TEXT"
                    + ");";

    /**
     * Closing first means calling open twice does not leave the earlier helper's connection open.
     */
    public void open(Context context) {
        this.close();
        mDbHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet. It creates all six tables already
         * in their version 11 shape, including every column that onUpgrade adds later with ALTER.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(USERLOCATIONS_CREATE_TABLE);
            db.execSQL(IMAGERATINGS_CREATE_TABLE);
            db.execSQL(PUSHMESSAGES_CREATE_TABLE);

            // create table pid
            db.execSQL("CREATE TABLE pid ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "pid TEXT, "
                    + "title TEXT, "
                    + "time_start TEXT, "
                    + "time_stop TEXT, "
                    + "city TEXT, "
                    + "country TEXT, "
                    + "gps_lat TEXT, "
                    + "gps_lng TEXT, "
                    + "picture_url TEXT, "
                    + "picture_thumb TEXT, "
                    + "background_image_url TEXT, "
                    + "description TEXT, "
                    + "website TEXT, "
                    + "venue TEXT, "
                    + "active INTEGER DEFAULT(1), "
                    + "search TEXT, "
                    + "featured INTEGER DEFAULT(0), "
                    + "category TEXT DEFAULT(-1), "
                    + "original_id TEXT, "
                    + "registration_link TEXT, "
                    + "original_code TEXT, "
                    + "access_timestamp TIMESTAMP, "
                    + "store_link TEXT, "
                    + "password_reset_page_url TEXT "
                    + ");");

            // create table pid_category
            db.execSQL("CREATE TABLE pid_category ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "cat_id INTEGER DEFAULT(0), "
                    + "title TEXT, "
                    + "count INTEGER DEFAULT(0), "
                    + "thumb_image TEXT"
                    + ");");

            // create table cache_record
            db.execSQL("CREATE TABLE cache_record ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "hash TEXT, "
                    + "interval INTEGER DEFAULT(1), "
                    + "last_update_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "pid TEXT "
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each block tests the starting version and all blocks run in order, so one call can
            // apply several steps. From version 3, for example, the first two blocks are skipped
            // and this chain's pid block creates pid, pid_category and cache_record in full. Every
            // later ALTER block then stays out because it requires oldVersion >= 4, so no column
            // is added twice.
            if (oldVersion < 2) {
                db.execSQL(IMAGERATINGS_CREATE_TABLE);
            }

            if (oldVersion < 3) {
                db.execSQL(PUSHMESSAGES_CREATE_TABLE);
            }

            if (oldVersion < 4) {
                // create table pid
                db.execSQL("CREATE TABLE pid ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "pid TEXT, "
                        + "title TEXT, "
                        + "time_start TEXT, "
                        + "time_stop TEXT, "
                        + "city TEXT, "
                        + "country TEXT, "
                        + "gps_lat TEXT, "
                        + "gps_lng TEXT, "
                        + "picture_url TEXT, "
                        + "picture_thumb TEXT, "
                        + "background_image_url TEXT, "
                        + "description TEXT, "
                        + "website TEXT, "
                        + "venue TEXT, "
                        + "active INTEGER DEFAULT(1), "
                        + "search TEXT, "
                        + "featured INTEGER DEFAULT(0), "
                        + "category TEXT DEFAULT(-1), "
                        + "original_id TEXT, "
                        + "registration_link TEXT, "
                        + "original_code TEXT, "
                        + "access_timestamp TIMESTAMP, "
                        + "store_link TEXT, "
                        + "password_reset_page_url TEXT "
                        + ");");

                // create table pid_category
                db.execSQL("CREATE TABLE pid_category ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "cat_id INTEGER DEFAULT(0), "
                        + "title TEXT, "
                        + "count INTEGER DEFAULT(0), "
                        + "thumb_image TEXT"
                        + ");");

                // create table cache_record
                db.execSQL("CREATE TABLE cache_record ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "hash TEXT, "
                        + "interval INTEGER DEFAULT(1), "
                        + "last_update_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                        + "pid TEXT "
                        + ");");
            }

            // Only a file created at exactly version 4 lacks the website column; tables built by
            // the block above already have it.
            if (oldVersion == 4){
                db.execSQL("ALTER TABLE pid ADD COLUMN website TEXT");
            }

            // The single | on booleans evaluates both sides but gives the same result as ||.
            if (oldVersion == 4 | oldVersion == 5){
                db.execSQL("ALTER TABLE pid ADD COLUMN venue TEXT");
            }

            // From version 6, for example, this block and every later one apply: access_timestamp,
            // store_link, thumb_image, background_image_url and then password_reset_page_url.
            if (oldVersion <= 6 && oldVersion >= 4){
                // create db changes related to pidaccess
                db.execSQL("ALTER TABLE pid ADD COLUMN access_timestamp TIMESTAMP DEFAULT(0)");
            }

            if (oldVersion <= 7 && oldVersion >= 4){
                // create db changes related to store link
                db.execSQL("ALTER TABLE pid ADD COLUMN store_link TEXT");
            }

            if (oldVersion <= 8 && oldVersion >= 4){
                // create db changes related to shelf image
                db.execSQL("ALTER TABLE pid_category ADD COLUMN thumb_image TEXT");
            }

            if (oldVersion <= 9 && oldVersion >= 4){
                // create db changes related to bg image
                Log.d(TAG,String.format("Upgrading from v%d",oldVersion));
                db.execSQL("ALTER TABLE pid ADD COLUMN background_image_url TEXT");
            }

            // This is the last step. A new schema version needs another block here, a matching
            // change in onCreate, and a higher DATABASE_VERSION.
            if (oldVersion <= 10 && oldVersion >= 4){
                // create db changes related to password reset page url
                db.execSQL("ALTER TABLE pid ADD COLUMN password_reset_page_url TEXT");
            }

        }
    }

    /**
     * mDbHelper stays non-null after close, and a later accessor call asks the helper for a
     * database again.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    public SQLiteDatabase getdb() {
        return getWritableDatabase();
    }

    /**
     * Method that returns a cursor for all user locations.
     *
     * @return cursor
     */
    public Cursor userLocationsCursor() {
        Log.d(TAG, "quering for custom pins");
        SQLiteDatabase db = getReadableDatabase();
        // Returns every pin with no ordering or filter, and leaves the database open so the cursor
        // stays usable.
        Cursor c = db.query(TABLE_USERLOCATIONS,new String[] {
                USERLOCATIONS_FIELD_ID,
                USERLOCATIONS_FIELD_LABEL,
                USERLOCATIONS_FIELD_LAT,
                USERLOCATIONS_FIELD_LONG,
                USERLOCATIONS_FIELD_ICON
        },null,null,null,null,null);

        return c;
    }

    /**
     * Throws NullPointerException before open is called. The string argument is the passphrase for
     * the SQLCipher helper, and both accessors pass the same one.
     */
    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase("");
    }

    public SQLiteDatabase getWritableDatabase() {
        return mDbHelper.getWritableDatabase("");
    }

    public long addPushMessage(String msgId, String msg, PushMessageState state, String key, String value) {

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The fixed
        // UTC "yyyy-MM-dd HH:mm:ss" text sorts lexically in time order.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));

        // get UTC DateTime for now
        String date = f.format(com.pritelor.core.model.Model.currentDateTime());
        SQLiteDatabase db = getWritableDatabase();

        // create values
        ContentValues values = new ContentValues();
        values.put(PUSHMESSAGES_FIELD_MESSAGEID,msgId);
        values.put(PUSHMESSAGES_FIELD_MESSAGE,msg);
        values.put(PUSHMESSAGES_FIELD_DATE,date);
        // The enum ordinal is stored (UNREAD 0, READ 1), so reordering PushMessageState would
        // change the meaning of existing rows.
        values.put(PUSHMESSAGES_FIELD_STATE,state.ordinal());

        // The pair is stored only when both parts are non-empty; otherwise both columns stay NULL
        // and getMessageExtraUrl finds nothing for this message.
        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
            values.put(PUSHMESSAGES_FIELD_KEY,key);
            values.put(PUSHMESSAGES_FIELD_VALUE,value);
        }

        // insert row
        long rowId = db.insert(TABLE_PUSHMESSAGES,null,values);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        db.close();
        return rowId;
    }

    public @Nullable
    String getPushMessage(@Nullable String messageId) {
        // A null messageId returns null without opening the database. If several rows share the
        // id, the first row the cursor yields wins.
        String message = null;

        // check message
        if (messageId != null) {
            SQLiteDatabase db = getWritableDatabase();
            String[] columns = {PUSHMESSAGES_FIELD_MESSAGE};
            Cursor c = db.query(TABLE_PUSHMESSAGES, columns, PUSHMESSAGES_FIELD_MESSAGEID + "=?", new String[]{
                    messageId
            }, null, null, null);

            // check cursor
            if (c != null) {
                // move to first
                if (c.moveToFirst()) {
                    // get message
                    message = c.getString(0);
                }
                // close cursor
                c.close();
            }

            // close db
            db.close();
        }

        return message;
    }

    /**
     * Updates every row with this message id and returns how many changed, so an unknown id gives
     * 0. Unlike most writers, it leaves the database open.
     */
    public int setPushMessageState(String messageId, PushMessageState state){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PUSHMESSAGES_FIELD_STATE,state.ordinal());

        int rows = db.update(TABLE_PUSHMESSAGES,values,PUSHMESSAGES_FIELD_MESSAGEID + " = ?",new String[] { messageId });
        return rows;
    }

    public int pushMessageCount(boolean includeRead){
        // Counts only rows whose state equals UNREAD's ordinal, and returns 0 when the cursor
        // yields nothing.
        int numItems = 0;
        SQLiteDatabase db = getReadableDatabase();
        String countQuery = "SELECT COUNT(" + PUSHMESSAGES_FIELD_ID + ") FROM " + TABLE_PUSHMESSAGES + " WHERE " + PUSHMESSAGES_FIELD_STATE + " = ?";
        // The ordinal is bound as text, such as "0"; comparing it against the INTEGER-affinity
        // state column converts it, so it matches stored integers.
        Cursor c = db.rawQuery(countQuery,new String[] { String.valueOf(PushMessageState.UNREAD.ordinal()) });

        // check cursor
        if(c != null){

            // check if any items were counted
            if (c.moveToFirst()) {
                numItems = c.getInt(0);
            }

            // close cursor
            c.close();
        }

        // close db
        db.close();

        // return
        return numItems;
    }

    /**
     * Returns all messages ordered by _id descending. _id aliases the rowid, which insert normally
     * assigns as the current maximum plus one, so the newest message comes first.
     */
    public Cursor pushMessagesCursor(boolean showRead){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_PUSHMESSAGES,new String[] {
                PUSHMESSAGES_FIELD_ID,
                PUSHMESSAGES_FIELD_MESSAGEID,
                PUSHMESSAGES_FIELD_MESSAGE,
                PUSHMESSAGES_FIELD_STATE,
                PUSHMESSAGES_FIELD_DATE
        },null,null,null,null,"_id desc");

        return c;
    }

    public String getMessageExtraUrl(String messageId){
        String value = null;
        // Matches only rows whose key is exactly "url" for this message, and gives null when none
        // exists or the value is NULL.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_PUSHMESSAGES,new String[] {
                PUSHMESSAGES_FIELD_VALUE,
        },PUSHMESSAGES_FIELD_KEY + "=? AND " + PUSHMESSAGES_FIELD_MESSAGEID + "=?",
                new String[]{
                        "url", messageId
        },null,null,null);

        if (c != null){
            if(c.moveToFirst()){
                value = c.getString(0);
            }
            c.close();
        }

        return value;
    }

    /**
     * Persisted by ordinal in the state column, so constants must only be appended.
     */
    public enum PushMessageState {
        UNREAD,
        READ
    }

    /**
     * Method for persisting custom location pin.
     *
     * @param title
     * @param lat latitude as string
     * @param lon longitude as string
     * @param icon what icon to use
     */
    public long addUserLocation(String title, String lat, String lon, String icon) {
        Log.d(TAG, "inserting custom pin into db");
        // The id from db.insert is returned so the caller can later rename or remove this pin.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(USERLOCATIONS_FIELD_LABEL,title);
        values.put(USERLOCATIONS_FIELD_LAT, lat);
        values.put(USERLOCATIONS_FIELD_LONG, lon);
        values.put(USERLOCATIONS_FIELD_ICON, icon);

        long rowId = db.insert(TABLE_USERLOCATIONS,null,values);
        db.close();
        return rowId;
    }

    /**
     * Removes all custom pins
     */
    public void removeAllUserLocations() {
        Log.d(TAG, "removing all custom pins from db");
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(TABLE_USERLOCATIONS,null,null);
        db.close();
    }

    /**
     * Removes a specific location by its id
     * @param locationId
     */
    public void removeUserLocation(long locationId) {
        Log.d(TAG, "removing a custom pin");
        SQLiteDatabase db = getWritableDatabase();
        // The long id goes straight into the where clause; if no row matches, nothing is deleted.
        db.delete(TABLE_USERLOCATIONS,USERLOCATIONS_FIELD_ID + "=" + locationId,null);
        db.close();
    }

    public String getUserLocationTitle(long id){
        String title = null;
        // Gives null both when no row has this id and when the stored label is NULL.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_USERLOCATIONS,new String[]{USERLOCATIONS_FIELD_LABEL},USERLOCATIONS_FIELD_ID + "=" + id,null,null,null,null);

        if (cursor != null) {
            // move cursor to first position
            if(cursor.moveToFirst()){
                title = cursor.getString(0);
            }
            cursor.close();
        }

        return title;
    }

    public void renameUserLocationTitle(long id, String newTitle){
        // The update matches by bound id, so an unknown id changes no rows without any error.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USERLOCATIONS_FIELD_LABEL,newTitle);

        // update row
        db.update(TABLE_USERLOCATIONS,values,USERLOCATIONS_FIELD_ID + "=?",new String[] {
                String.valueOf(id)
        });
        db.close();
    }

    public int ratingForImage(String imageId){
        SQLiteDatabase db = getWritableDatabase();


        // Reads at most one row through the limit "1". A missing rating returns 0, which looks the
        // same as a stored 0.
        Cursor c = db.query(TABLE_IMAGERATINGS,new String[] {
                IMAGERATINGS_FIELD_RATING
        },IMAGERATINGS_FIELD_IMAGEID + " = ?",new String[] { imageId },null,null,null,"1");
        int res = 0;
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                res = c.getInt(0);
            }
        }
        c.close();

        db.close();
        return res;
    }

    public void setRatingForImage(String imageId,int rating){
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(IMAGERATINGS_FIELD_IMAGEID,imageId);
        values.put(IMAGERATINGS_FIELD_RATING,rating);

        // This is an update-then-insert upsert. The first call for "img7" updates 0 rows and
        // inserts a row; later calls overwrite its rating in place.
        int rows = db.update(TABLE_IMAGERATINGS,values,IMAGERATINGS_FIELD_IMAGEID + " = ?",new String[] { imageId });
        if (rows == 0) {
            db.insert(TABLE_IMAGERATINGS,null,values);
        }
        db.close();
    }
}
