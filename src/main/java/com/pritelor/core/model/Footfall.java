package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Class represents a location log entry
 */
public class Footfall extends DataObject {

    private static final String TAG = "eb.Footfall";
    private static final String TABLE_NAME = "footfall";

    private String mLevel;
    /**
     * Latitude, longitude and accuracy are stored as separate columns and rebuilt with
     * LocationUtil.fromStrings when hydrating.
     */
    private Location mLocation;
    private String mBeaconMajor;
    private Date mTimestamp;

    /* package */ static void migrate(Store store) {

        try {
            // The table is created only when it is missing, so column changes here never reach a
            // table that already exists.
            if (!store.tableExists(TABLE_NAME)) {
                String sql;
                sql = "CREATE TABLE " + TABLE_NAME + " (";
                sql += "uid VARCHAR PRIMARY KEY NOT NULL";
                sql += ",level VARCHAR";
                sql += ",latitude VARCHAR";
                sql += ",longitude VARCHAR";
                sql += ",accuracy VARCHAR"; // width of signal in metres
                sql += ",beacon_major VARCHAR";
                sql += ",timestamp TIME DEFAULT NULL";
                sql += ")";
                store.execute(sql);
            }

        } catch(Exception e) {
            // Failures are logged and not thrown, so a failed migration leaves the table absent
            // and later queries fail inside their own catch blocks.
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    /**
     * Factory method receives a uid and returns instances of this model
     *
     * @param uid object uid or null or a *new* object that is not hydrated
     *            nor saved to the database yet
     *
     * @return new DataObject instance
     */
    @NonNull
    @Override
    public DataObject createWithUid(@Nullable String uid) {
        DataObject obj;

        Store db = getStore();
        if (db != null) {
            // The cache is keyed by uid and the "ff" type name, so repeated calls with the same
            // uid return the same instance.
            obj = db.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new Footfall(uid);

                if (uid != null) {
                    // don't cache the new un-hydrated object that has NULL uid
                    db.setCachedObject(obj);
                }
                else { // for new objects mark as hydrated
                    // A null-uid object has no row to load, so it is marked hydrated to keep the
                    // getters from querying.
                    obj.mHydrated = true;
                }
            }
        }
        else { // create a new uninitialized object
            // Without a store nothing is cached, and every call returns a fresh instance.
            obj = new Footfall(uid);
        }

        return obj;
    }

    /**
     * To hide between nice API and being able to use same cache get above
     * we create blank object without reading or cache lookup
     */
    protected Footfall(String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    /**
     * Create a helper instance to provide basic functionality
     *
     * @return new helper instance for this model
     */
    @NonNull
    public static DataObject helper() {
        return DataObject.helper(Footfall.class);
    }

    /**
     * Return a string representing the table in the database for objects of
     * this type
     *
     * @return database table name
     */
    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    /**
     * Return the abbreviated database name for objects of this type as used in
     * other dbs
     *
     * @return the db table name for this type in other databases
     */
    @Nullable
    @Override
    public String getDbTypeName() {
        return "ff";
    }

    /**
     * Check if an object exists with the provided uid.
     *
     * @param uid uid to check
     *
     * @return true if the object with the given uid exists in the database
     */
    @Override
    public boolean existsInDb(String uid) {
        Store db = getStore();
        return db != null && uid != null &&
                db.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    /**
     * Load this object's fields from the database
     */
    @Override
    protected void hydrate() {
        if (!mHydrated) {
            // mValid becomes true only when a row is read; a missing row or an error leaves the
            // fields unchanged.
            mValid = false;

            SqliteDB db = getStore();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                // The object is marked hydrated even without a db, so the getters don't retry on
                // every call.
                mHydrated = true;
                return;
            }
            
            String tableName = this.getDbTableName();
            String sql = "SELECT level, latitude, longitude, accuracy, beacon_major, timestamp";
            sql += " FROM " + tableName + " WHERE uid = ?";

            Cursor cursor = null;
            try {
                cursor = db.query(sql, mUid);

                // Only the first row is read; uid is the primary key, so there is at most one.
                if (cursor.moveToNext()) {
                    mLevel = SqliteDB.string(cursor, 0, null);

                    String latStr, lngStr, accStr;
                    latStr = SqliteDB.string(cursor, 1, null);
                    lngStr = SqliteDB.string(cursor, 2, null);
                    accStr = SqliteDB.string(cursor, 3, null);

                    mLocation = LocationUtil.fromStrings(latStr, lngStr, accStr);
                    mBeaconMajor = SqliteDB.string(cursor, 4, null);
                    mTimestamp = SqliteDB.date(cursor, 5);
                    mValid = true;
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }
            // This is set whether or not loading succeeded, so a failed load is not retried.
            mHydrated = true;
        }
    }

    /**
     * Get footfall level
     *
     * @return floor level
     */
    @Nullable
    public String getLevel() {
        if (!mHydrated) {
            hydrate();
        }

        return mLevel;
    }

    /**
     * The location
     */
    @Nullable
    @Override
    public Location getLocation() {
        if (!mHydrated) {
            hydrate();
        }

        return mLocation;
    }

    /**
     * Get beacon major code
     */
    @Nullable
    public String getBeaconMajor() {
        if (!mHydrated) {
            hydrate();
        }

        return mBeaconMajor;
    }

    /**
     * Reset this dbType's db table
     */
    @Override
    protected void doResetTable() {
        Store db = getStore();
        if (db != null) {
            try {
                db.execute("DELETE FROM " + TABLE_NAME + " WHERE 1");

            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }

    /**
     * Save this entity
     */
    @Override
    public void save() {
        Store db = getStore();
        try {
            if (db != null) {
                // Deleted entries are dropped from both the cache and the table instead of being
                // kept with a flag.
                if (mDeleted) { // We do delete in ff to actually remove records
                    db.removeCachedObject(this);
                    db.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", getUid());

                } else {
                    // Hydrating first keeps unloaded fields from being written back as null. For a
                    // fresh uid no row exists, so fields set before save() are left as they are.
                    if (!mHydrated) {
                        hydrate();
                    }

                    // REPLACE overwrites any row with the same uid, so save works as an insert or
                    // an update.
                    String sql = "REPLACE INTO " + TABLE_NAME + "(uid, level, latitude, longitude, accuracy, beacon_major, timestamp)";
                    sql += " VALUES (?,?,?,?,?,?,?)";
                    // All three location columns are null when there is no location.
                    db.execute(sql,
                            getUid(),
                            mLevel,
                            mLocation == null ? null : mLocation.getLatitude(),
                            mLocation == null ? null : mLocation.getLongitude(),
                            mLocation == null ? null : mLocation.getAccuracy(),
                            mBeaconMajor, mTimestamp);

                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    /**
     * Get a cursor which will page through the contents of this class.
     *
     * @param filters filters used to fetch the cursor
     * @param sort sort used to fetch the cursor 
     * @param section section to fetch data for. Depends on the api capabilities 
     *                of the class
     *
     * @return a cursor set to the first row (if present) in the results
     */
    @Nullable
    @Override
    protected Cursor cursorForFilters(@Nullable FilterSet filters, DataObject.Sort sort, DataObject.Section section) {
        Cursor cursor = null;
        SqliteDB db = getStore();
        try {
            if (db != null) {
                String tableName = this.getDbTableName();
                String sql = "SELECT DISTINCT ff.uid";
                String whereClause = "";
                String joinClause = "";
                String fromClause = " FROM " + tableName + " AS ff";
                String groupByClause = "";
                String orderByClause = "";
                String limitClause = "";

                // Arguments must be appended in the same order as their "?" placeholders in the
                // final SQL: the from clause first, then the where clause.
                ArrayList<Object> args = new ArrayList<Object>();

                // These sections are only logged; the query still runs without sectioning.
                switch (section) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;

                    default: // no index
                        break;
                }

                if (filters != null) {
                    DataObject friend = filters.schedule; // we piggy back off schedule
                    // When filters.schedule holds a real object, rows come from
                    // friend_favorite_event joined to friend, with that object's uid bound as the
                    // event.
                    if (friend != null && friend.isReal()) {
                        fromClause = " FROM friend_favorite_event AS ffe";
                        fromClause += " JOIN friend AS f ON f.uid = ffe.friend AND ffe.event = ?";
                        args.add(friend.getUid());
                    }

                    Boolean isSharing = filters.friendSharing;
                    // A null friendSharing adds no is_sharing condition.
                    if (isSharing != null) {
                        whereClause += (whereClause.length() == 0 ? " WHERE" : " AND");
                        whereClause += " f.is_sharing = ?";
                        args.add(isSharing);
                    }

                    int strategy = filters.friendSource;
                    if (strategy != Auth.Strategy.DEFAULT.ordinal()) {
                        whereClause += (whereClause.length() == 0 ? " WHERE" : " AND");
                        whereClause += " f.source = ?";
                        args.add(strategy);
                    }
                }

                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        if (orderByClause.length() > 0) {
                            orderByClause += ",";
                        }
                        else {
                            orderByClause += " ORDER BY";
                        }
                        // Sorting by name is case-insensitive, and uid breaks ties so equal names
                        // keep a stable order.
                        orderByClause += " f.name COLLATE NOCASE, f.uid";
                        break;

                    case SORT_DATE:
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;

                    default:
                        break;
                }

                // Clauses are joined in SQL grammar order; empty clauses add nothing.
                sql += fromClause;
                sql += joinClause;
                sql += whereClause;
                sql += groupByClause;
                sql += orderByClause;
                sql += limitClause;

                cursor = db.query(sql, args);
            }

        } catch(Exception e) {
            // Errors are logged and a null cursor is returned.
            Log.e(this, Log.currentMethodName(), e);
        }
        return cursor;
    }

    /**
     * Log footfall
     *
     * @param level floor level or null
     * @param location location or null
     * @param beaconMajor beacon major code or null
     */
    public static void log(String level, Location location, String beaconMajor) {
        // Each call gets a new random uid, so log entries never replace each other.
        Footfall ff = new Footfall(StringUtil.uuid());
        ff.mLevel = level;
        ff.mLocation = location;
        ff.mBeaconMajor = beaconMajor;
        // The timestamp is device time at the moment of the call.
        ff.mTimestamp = new Date();
        ff.save();
    }

    public static void saveDeepMapsConfig() {

    }
}
