/*
 * Base class for data objects stored in the attendee database. It binds each object to the model's
 * local store and reads single columns by serial through getColumn. getColumn first checks that
 * the column exists, so tables without optional columns yield null. Name, picture URL and display
 * type are cached fields that the getters fill by calling the subclass hydrate the first time they
 * are needed. existsInDb checks the store cache before the database, and getDb supplies the
 * attendee database for both normal queries and data extensions.
 */
package com.pritelor.core.model;

import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

/**
 * Represents a data object from the attendee model.
 */
public class AttendeeDBObject extends DataObject {

    private static final String ORIGINAL_SERIAL = "original_serial";
	/**
	 * These cached fields are filled by subclass hydrate implementations. The getters below call
	 * hydrate before reading them.
	 */
	protected String mName;                       // cached name
    protected String mPictureUrl;                 // cached picture URL
    protected String mDetailsDisplayType;         // cached details display type

    protected AttendeeDBObject (@Nullable String uid) {
        // Every attendee object is attached to the model's local store at construction.
        super (uid, Model.sharedInstance ().getLocalStore ());
    }


    // -- Queries

    @Override
    @Nullable
    public String getOriginalSerial () {

        // obtain from column
        return getColumn (ORIGINAL_SERIAL);
    }

    @Override
    public boolean existsInDb (@Nullable String uid) {

        // A null uid always counts as not existing.
        boolean ret = false;

        if (uid != null) {

            // is it in the local store
            Store store = mStore == null ? null : mStore.get ();
            DataObject obj = store == null ? null : store.getCachedObject (uid, getDbTypeName ());
            // A cached object counts as existing without querying the database.
            if (obj != null) {
                ret = true;
            }

            else {

                // check attendee database
                SqliteDB db = getDb ();
                String statement = "SELECT serial FROM " + getDbTableName () + " WHERE serial = ?";
                // With no database, serial stays null, so the object is reported as absent.
                String serial = db == null ? null : db.getString (statement, uid);
                ret = (serial != null);
            }
        }

        return ret;
    }

    @Override
    @Nullable
    protected String getUidForOriginalSerial (@Nullable String origSerial) {

        // we need the database
        SqliteDB db = getDb ();
        String uid = null;

        // check we can get original serial or it is supported
        if (db != null && origSerial != null && origSerial.length () > 0 && db.columnExists (getDbTableName (), "original_serial")) {

            // read the information
            String statement = "SELECT serial FROM " + getDbTableName () + " WHERE original_serial = ?";
            // Runs only when there is a database, the serial is non-empty and the table has an
            // original_serial column. Otherwise the method returns null.
            uid = db.getString (statement, origSerial);
        }

        return uid;
    }

    @Override
    @Nullable
    public String getName () {

        // check hydrated
        if (!mHydrated) {
            // Lazy load: the first call hydrates, and later calls return the cached field.
            hydrate ();
        }

        return mName;
    }

    @Override
    @Nullable
    public String getPictureUrl () {

        // check hydrated
        if (!mHydrated) {
            hydrate ();
        }

        return mPictureUrl;
    }

    @Override
    @Nullable
    public String getPictureBigUrl () {

        // obtain from column
        return getColumn ("picture_big_url");
    }

    @Override
    @Nullable
    public String getDetailsDisplayType () {

        if (!mHydrated) {
            hydrate ();
        }

        return mDetailsDisplayType;
    }

    @Override
    @Nullable
    public String getDesc () {

        return getColumn ("description");
    }

    @Override
    @Nullable
    public String getAccessRestriction () {

        return getColumn ("access_restriction");
    }

    @Override
    @Nullable
    public String getAccessEffect () {

        return getColumn ("access_effect");
    }

    /**
     * Each call runs its own query. The columnExists check lets callers ask for optional columns
     * and get null instead of an SQL error. It also returns null when there is no database, no uid
     * or the column name is empty.
     */
    @Nullable
    protected String getColumn (@Nullable String col) {

        // we need the database
        SqliteDB db = getDb ();
        String ret = null;

        // check the column exists
        if (db != null && mUid != null && col != null && col.length () > 0 && db.columnExists (getDbTableName (), col)) {

            // read the column value
            String statement = "SELECT " + col + " FROM " + getDbTableName () + " WHERE serial = ?";
            ret = db.getString (statement, mUid);
        }

        return ret;
    }

    protected boolean getColumn (@Nullable String col, boolean def) {

        // A missing column or null value falls back to def through StringUtil.booleanValue.
        return StringUtil.booleanValue (getColumn (col), def);
    }

    protected int getColumn (@Nullable String col, int def) {

        return StringUtil.intValue (getColumn (col), def);
    }


    // -- Extension Methods

    @Nullable
    protected SqliteDB getDb () {
        // All attendee objects read from the model's shared attendee database, which may be null.
        return Model.sharedInstance ().getAttendeeDb ();
    }


    // -- Class Extension

    @Nullable
    @Override
    public SqliteDB getDataExtensionsDb () {

        // Data extensions are read from the same attendee database as the object itself.
        return getDb ();
    }

}
