package com.selbero.azimov.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.Log;

import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Stores extended auxiliary Attendee data for use in various fragments and activities.
 * The JSON data comes from the "extension" key in an Attendee object
 *
 */
public class AuxAttendeeData {

    //The local unique identifier of the row
    private static final String COL_ID = "serial";

    //The JSON key for the table name
    private static final String COL_TABLE_NAME = "table_name";

    //The unique identifier for the owner of the row.  (remote INTEGER must be coerced into a string, NOT NULL)
    public static final String COL_SERIAL_REF = "serial_ref";

    //The JSON key for the header (title) string (TEXT)
    private static final String COL_TITLE = "title";

    //The JSON key for the sub heading (subtitle) string (TEXT)
    private static final String COL_SUBTITLE = "subtitle";

    //The JSON key for the generic icon URL (picture_url), ideally for a header
    private static final String COL_PICTURE_URL = "picture_url";

    //The JSON key for the destination link for the header icon
    private static final String COL_LINK = "link";

    //The JSON key for the value (value) of the key-value pair
    private static final String COL_VALUE = "value";

    //The JSON key for the grouping (string) of the key-value pair.
    private static final String COL_GROUPING = "grouping";

    //The JSON key for the sort_order (INTEGER) of this value this is used to order attributes of an Attendee when displayed
    private static final String COL_SORT_ORDER = "sort_order";

    //The key part of this particular key-value pair.
    private static final String COL_KEY = "key";

    public static final String TABLE_NAME = "aux_attendee_data";

    /**
     * UNIQUE(serial_ref, key) allows one row per owner and key. Saving again with CONFLICT_REPLACE
     * deletes the old row and inserts the new one.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " + COL_TABLE_NAME + " TEXT, "
            + COL_SERIAL_REF + " TEXT NOT NULL, " + COL_TITLE + " TEXT, " + COL_SUBTITLE + " TEXT, "
            + COL_KEY + " TEXT NOT NULL, " + COL_PICTURE_URL + " TEXT, "
            + COL_LINK + " TEXT, " + COL_VALUE + " TEXT, " + COL_GROUPING + " TEXT, "
            + COL_SORT_ORDER + " INTEGER, UNIQUE (" + COL_SERIAL_REF + " , "+ COL_KEY + ") );";

    private static final String TAG = AuxAttendeeData.class.toString();

    /**
     * No setter changes this, so every saved row gets table_name "a".
     */
    private String mTableName = "a";
    private String mSerialRef;
    private String mTitle;
    private String mSubtitle;
    private String mPictureUrl;
    private String mLink;
    private String mValue;
    private String mGrouping;
    private int mSortOrder;
    private String mKey;
    private String mId;

    /**
     * Simple constructor.  Allows fields to be set directly.
     * @param serial_ref The remote reference identifier for the owner of the aux data.
     */
    public AuxAttendeeData(String serial_ref) {
        mSerialRef = serial_ref;
    }

    /**
     * Constructor which obtains values from a JSON object.
     * @param serial_ref The remote reference identifier for the owner of the aux data.
     * @param key The key part of the key-value pair
     * @param json_obj The JSONObject containing this information.
     */
    public AuxAttendeeData(String serial_ref, String key, JSONObject json_obj) {
        // The key comes from the caller. A "key" entry inside the JSON is not read, because
        // setFieldByKey has no case for it.
        this(serial_ref);
        mKey = key;
        parseJsonObject(json_obj);
    }

    /**
     * Loop through JSON data via an Iterator and set the fields accordingly.
     * @param json_obj The JSON data held a JSONObject
     */
    private void parseJsonObject(JSONObject json_obj) {
        String json_val;

        Iterator<String> keys = json_obj.keys();

        while( keys.hasNext() ){
            String json_key = keys.next();

            // optString returns the value's string form, so numbers and nested values also arrive
            // as text.
            json_val = json_obj.optString(json_key);

            // Empty values are skipped, leaving the field at its previous value: null for strings,
            // 0 for sort order.
            if(!TextUtils.isEmpty(json_val)) {
                setFieldByKey(json_key, json_val);
            }
        }
    }

    /**
     * Set fields for implementing class based on the JSON key value.
     * @param key the key associated with the value.
     * @param value The value associated with the key.
     */
    private void setFieldByKey(String key, String value) {
        // Unknown keys fall through to default and are ignored, including serial, serial_ref and
        // table_name.
        switch (key) {
            case COL_VALUE:
                mValue = value;
                break;
            case COL_SORT_ORDER:
                try {
                    // A value that is not an integer, e.g. "3.5", is logged and leaves mSortOrder
                    // unchanged.
                    mSortOrder = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "invalid sort order", e);
                }
                break;
            case COL_GROUPING:
                mGrouping = value;
                break;
            case COL_LINK:
                mLink = value;
                break;
            case COL_PICTURE_URL:
                mPictureUrl = value;
                break;
            case COL_TITLE:
                mTitle = value;
                break;
            case COL_SUBTITLE:
                mSubtitle = value;
                break;
            default:
                break;
        }
    }

    /**
     * create a ContentValues object based on the field values of this instance
     * @return The ContentValues object.
     */
    private ContentValues createContentValues() {
        ContentValues cv = new ContentValues();
        // serial is written only when an id has been set; otherwise AUTOINCREMENT assigns one.
        if(!TextUtils.isEmpty(getId())) {
            cv.put(COL_ID, getId());
        }
        cv.put(COL_TABLE_NAME, getTableName());
        cv.put(COL_SERIAL_REF, getSerialRef());
        cv.put(COL_KEY, getKey());
        cv.put(COL_TITLE, getTitle());
        cv.put(COL_SUBTITLE, getSubtitle());
        cv.put(COL_PICTURE_URL, getPictureUrl());
        cv.put(COL_LINK, getLink());
        cv.put(COL_VALUE, getValue());
        cv.put(COL_GROUPING, getGrouping());
        // Sort order is always written, as 0 when it was never set.
        cv.put(COL_SORT_ORDER, getSortOrder());
        return cv;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getSerialRef() {
        return mSerialRef;
    }

    public void setSerialRef(String serial_ref) {
        this.mSerialRef = serial_ref;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setPictureUrl(String picture_url) {
        this.mPictureUrl = picture_url;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public String getGrouping() {
        return mGrouping;
    }

    public void setGrouping(String grouping) {
        this.mGrouping = grouping;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int sort_order) {
        this.mSortOrder = sort_order;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    /**
     * store Aux Attendee data in the end point's the table.
     * If an item exists the insertWithOnConflict REPLACE_CONFLICT will occur.
     */
    public void save() {
        // mSerialRef must be non-null here. "-1" marks a missing owner, and such data is only
        // logged, never stored.
        if(!mSerialRef.equals("-1")) {
            // A row with the same serial_ref and key is replaced rather than duplicated.
            getDatabase().insertWithOnConflict(TABLE_NAME, null, createContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

        } else {
            Log.e(TAG, "INVALID SERIAL REF");
        }
    }

    private SQLiteDatabase getDatabase() {
        return UserData.getInstance().getdb();
    }
}
