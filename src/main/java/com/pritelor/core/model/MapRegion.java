/*
 * Loads one map region row lazily from the map_region table and exposes its tile source, centre
 * location, zoom limits and flags. It also builds a query listing region serials that match venue
 * and main-map filters. Instances come from createWithUid, which reuses the store's cached object
 * for a uid. Each getter calls hydrate on first use; hydrate builds a SELECT from whatever
 * optional columns the schema has and fills the fields once. hasTiles and isStaticImageMap
 * classify the tiles URL by how it ends.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.service.DeepMapsService;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;

public class MapRegion extends ScheduleDBObject {

    private final static String TAG = "eb.MapRegion";

    private static final String TABLE_NAME = "map_region";

    /**
     * isStaticImageMap compares these against a lower-cased tiles URL, so the entries must stay
     * lower case to match.
     */
    private static final String[] SUPPORTED_STATIC_IMAGE_EXTENSIONS = new String[]{ ".jpg", ".jpeg", ".png" };

    /**
     * shouldLimitMinZoom and shouldLimitMaxZoom use this as the upper bound when deciding whether
     * a stored zoom limit is a real one.
     */
    public static final int MAX_ZOOM_LEVEL = 19;

    private String mSubtitle;
    private String mTilesUrl;
    private Location mLocation;
    private int mZoom;
    private int mMinZoom;
    private int mMaxZoom;
    private boolean mIsOceanMap;
    private boolean mRestrictBounds;
    private boolean mIsDeepMap;
    private String[] mKmlUrls;

    @NonNull
    public static DataObject helper() {
        return helper(MapRegion.class);
    }

    /**
     * Returns the store's cached instance for this uid under type key "mr" when there is one, so
     * repeated lookups share one hydrated object. A new object with a null uid is not cached and
     * is marked hydrated, so its getters never query the database and return default values.
     * Without a store, a fresh uncached object is returned on every call.
     */
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        DataObject obj = null;
        Store store = getStore();
        if (store != null) {
            obj = store.getCachedObject(uid, "mr");
            if (obj == null) {
                obj = new MapRegion(uid);
                if (uid != null) {
                    store.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }
        } else {
            obj = new MapRegion(uid);
        }
        return obj;
    }

    protected MapRegion(@Nullable String uid) {
        super(uid);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return "mr";
    }

    @Override
    @Nullable
    public String getDataExtensionsTableName() {
        return "mr";
    }

    /**
     * Runs at most once: mHydrated is set on every exit path, including no database, no matching
     * row and a failed query, so a failed load is not retried and mValid stays false.
     */
    @Override
    protected void hydrate() {
        if (!mHydrated) {
            mValid = false;
            boolean haveRestrictBounds = false;
            boolean haveKmlUrl = false;
            boolean haveIsDeepMap = false;
            boolean haveDeepMapCentreId = false;
            boolean haveGeoId = false;
            String sql = null;
            Cursor cursor = null;
            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
                return;
            }
            String tableName = getDbTableName();
            sql = "SELECT mr.name, mr.subtitle, mr.tiles_url, mr.gps_lat, mr.gps_long, mr.zoom_level, mr.min_zoom, mr.max_zoom, mr.ocean_map";
            // index of the first optional column
            int colIndex = 9;

            Log.xpire(this, "2015-11-01", "Should always have restrict_bounds now, checked on 2014-11-13 and DEMOCONF2014 still does not");
            // Each optional column is appended only when it exists, and the reads below must
            // follow the same order because colIndex advances once per present column. For
            // example, with restrict_bounds missing and kml_url present, kml_url is read at index
            // 9.
            haveRestrictBounds = db.columnExists(tableName, "restrict_bounds");
            if (haveRestrictBounds) {
                sql += ", mr.restrict_bounds";
            }

            haveKmlUrl = db.columnExists(tableName, "kml_url");
            if (haveKmlUrl) {
                sql += ", mr.kml_url";
            }

            // arguably, if we're not using deep maps at all, we can pretend none of our maps are deep maps
            boolean deepMapsEnabled = DeepMapsService.sharedInstance().isEnabled();
            // When the service is disabled no deep-map column is selected, so mIsDeepMap stays
            // false for every region.
            if (deepMapsEnabled) {
                haveIsDeepMap = db.columnExists(tableName, "is_deep_map");
                if (haveIsDeepMap) {
                    sql += ", mr.is_deep_map";
                }

                haveDeepMapCentreId = db.columnExists(tableName, "deep_map_centre_id");
                if (haveDeepMapCentreId) {
                    sql += ", mr.deep_map_centre_id";
                    // geo_id is checked only once deep_map_centre_id is known to exist, because
                    // the join condition below refers to that column.
                    haveGeoId = db.columnExists("geo_mapping", "geo_id");
                    if (haveGeoId) {
                        sql += ", gm.geo_id";
                    }
                }
            }

            sql += " FROM " + tableName + " AS mr";

            if (haveGeoId) {
                // The LEFT JOIN keeps the region row even when no mapping matches or the centre id
                // is null.
                sql += " LEFT JOIN geo_mapping AS gm ON mr.deep_map_centre_id IS NOT NULL AND gm.legacy_id = mr.deep_map_centre_id";
            }

            sql += " WHERE mr.serial=?";
            try {
                // Only the first matching row is read, and mValid becomes true only when such a
                // row exists.
                cursor = db.query(sql, mUid);
                if (cursor.moveToNext()) {
                    mName = SqliteDB.string(cursor, 0, null);
                    mSubtitle = SqliteDB.string(cursor, 1, null);
                    mTilesUrl = StringUtil.validHttpUrl(SqliteDB.string(cursor, 2, null));
                    mLocation = LocationUtil.fromStrings(SqliteDB.string(cursor, 3, null), SqliteDB.string(cursor, 4, null));
                    mZoom = SqliteDB.integer(cursor, 5);
                    mMinZoom = SqliteDB.integer(cursor, 6);
                    mMaxZoom = SqliteDB.integer(cursor, 7);
                    mIsOceanMap = SqliteDB.bool(cursor, 8, false);
                    if (haveRestrictBounds) {
                        String tmp = SqliteDB.string(cursor, colIndex++, null);
                        // A present column passes true as the fallback to StringUtil.booleanValue,
                        // whereas a missing column leaves mRestrictBounds false.
                        mRestrictBounds = StringUtil.booleanValue(tmp, true);
                    }
                    if (haveKmlUrl) {
                        String tmp = SqliteDB.string(cursor, colIndex++, null);
                        // The stored value is a comma-separated list, so "a.kml,b.kml" gives two
                        // URLs. A null or empty value leaves mKmlUrls null, which getKmlUrls turns
                        // into an empty array.
                        mKmlUrls = (tmp == null || tmp.length() == 0 ? null : tmp.split(","));
                    }
                    if (haveIsDeepMap) {
                        mIsDeepMap = SqliteDB.bool(cursor, colIndex++, false);
                    }
                    mValid = true;
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (cursor != null) {
                    // The close is guarded on its own so a failure here is logged and does not
                    // escape hydrate.
                    try {
                        cursor.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }
            mHydrated = true;
        }
    }

    /**
     * Like the other getters, this hydrates on the first call so the value reflects the database
     * row rather than the field default.
     */
    @Override
    @Nullable
    public String getSubtitle() {
        if (!mHydrated) {
            hydrate();
        }
        return mSubtitle;
    }

    @Nullable
    public String getTilesUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mTilesUrl;
    }

    @Override
    @Nullable
    public Location getLocation() {
        if (!mHydrated) {
            hydrate();
        }
        return mLocation;
    }

    public int getZoom() {
        if (!mHydrated) {
            hydrate();
        }
        return mZoom;
    }

    public int getMinZoom() {
        if (!mHydrated) {
            hydrate();
        }
        return mMinZoom;
    }

    public int getMaxZoom() {
        if (!mHydrated) {
            hydrate();
        }
        return mMaxZoom;
    }

    public boolean isOceanMap() {
        if (!mHydrated) {
            hydrate();
        }
        return mIsOceanMap;
    }

    public boolean restrictBounds() {
        if (!mHydrated) {
            hydrate();
        }
        return mRestrictBounds;
    }

    public boolean isDeepMap() {
        if (!mHydrated) {
            hydrate();
        }
        return mIsDeepMap;
    }

    @Override
    public String[] getKmlUrls() {
        if (!mHydrated) {
            hydrate();
        }
        // Callers get the shared empty array instead of null when no KML URLs were loaded.
        return (mKmlUrls == null ? StringUtil.EMPTY_ARRAY : mKmlUrls);
    }

    /**
     * Only values strictly between 0 and MAX_ZOOM_LEVEL count as a limit: a minimum of 5 gives
     * true, while 20 gives false.
     */
    public boolean shouldLimitMinZoom() {
        if (!mHydrated) {
            hydrate();
        }
        // min of 0/19 means no limit
        return mMinZoom > 0 && mMinZoom < MAX_ZOOM_LEVEL;
    }

    /**
     * Here MAX_ZOOM_LEVEL itself counts as a limit: a maximum of 19 gives true, while 25 gives
     * false.
     */
    public boolean shouldLimitMaxZoom() {
        if (!mHydrated) {
            hydrate();
        }
        // max of 0 means no limit
        return mMaxZoom > 0 && mMaxZoom <= MAX_ZOOM_LEVEL;
    }

    public boolean hasTiles() {
        String tilesUrl = getTilesUrl();
        // The ".zip" check is case-sensitive because the URL is not lower-cased here, so a URL
        // ending ".ZIP" gives false.
        return (tilesUrl != null ? tilesUrl.endsWith(".zip") : false);
    }

    public boolean isStaticImageMap() {
        String tilesUrl = getTilesUrl();
        if (tilesUrl != null) {
            tilesUrl = tilesUrl.toLowerCase(); // to handle the case where the URL or extension contains upper case characters
            for (String extension : SUPPORTED_STATIC_IMAGE_EXTENSIONS) {
                if (tilesUrl.endsWith(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a cursor over distinct region serials, or null when there is no database or the
     * query throws. The sections listed below are only logged; the query still runs without any
     * section handling.
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filterSet, Sort sort, Section section) {
        Cursor cursor = null;
        String sql = null;
        SqliteDB db = getDb();
        try {
            if (db != null) {
                String tableName = getDbTableName();

                String select = "SELECT DISTINCT mr.serial";
                String where = "";
                String join = "";
                String from = " FROM " + tableName + " AS mr";
                String orderBy = "";
                ArrayList<Object> whereArgs = new ArrayList<Object>();

                // section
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

                // filters
                if (filterSet != null) {
                    DataObject venue = filterSet.venue;
                    // A venue filter joins the link table so that only regions linked to that
                    // venue's uid are returned. The first condition opens the WHERE clause and
                    // later ones add AND.
                    if (venue != null && venue.isReal()) {
                        join += " JOIN venue_map_region_links AS vmrl ON mr.serial = vmrl.map_region";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " vmrl.venue = ?";
                        whereArgs.add(venue.getUid());
                    }

                    if (filterSet.showMainMap) {
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " mr.show_main_map = 1";
                    }
                }

                // sort
                switch (sort) {
                    // Both default and name sorting order by sort_order, with serial breaking ties
                    // so the order is stable. Date, distance and time sorts are logged and leave
                    // the query unordered.
                    case SORT_DEFAULT:
                        // fall through
                    case SORT_NAME:
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        orderBy += " mr.sort_order, mr.serial";
                        break;
                    case SORT_DATE:
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }

                sql = select;
                sql += from;
                sql += join;
                sql += where;
                sql += orderBy;

                // whereArgs holds the venue uid only when the venue filter was applied; otherwise
                // it is empty.
                cursor = db.query(sql, whereArgs);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return cursor;
    }
}
