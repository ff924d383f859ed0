package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.VenueFilter_F;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.Collection;
import java.util.Set;

import net.sqlcipher.SQLException;

/**
 * A venue (room, hall, place) of the event, read from the venue table.
 */
public class Venue extends DataObject {

    private static final String TAG = "Venue";

    /**
     * The Venue type.
     */
    public static final String TYPE = "venue";
    /**
     * The Venue type short.
     */
    public static final String TYPE_SHORT = "v";

    /**
     * The table name to use in our SQLite database.
     */
    public static final String TABLE_NAME = "venue";

    static final RowQuery HYDRATE_QUERY = new RowQuery(
            "SELECT v.name, v.picture_url, v.venue_category_ref FROM " + TABLE_NAME + " AS v"
                    + " WHERE v.serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor cursor) throws SQLException {
            Venue venue = (Venue) obj;
            venue.mName = cursor.getString(0);
            venue.mPicture_url = SqliteDB.string(cursor, 1, null);
            venue.mVenueCategoryRef = cursor.getInt(2);
        }
    };

    private int mVenueCategoryRef;

    public Venue(long serial) {
        super(serial);
    }

    @Override
    protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeShort() {
        return TYPE_SHORT;
    }

    @Override
    public String getNavPath() {
        return "/venue";
    }

    @Override
    public boolean hasDetailDisplayTypeCol() {
        return true;
    }

    /**
     * @return the street address, or an empty string if the venue has none
     */
    public String address() {
        return getString("address_street", "");
    }

    /**
     * @return the GPS position of the venue or null if it has none
     */
    public LatLng latLng() {
        Double lat = gpsLat();
        Double lng = gpsLong();
        if (lat == null || lng == null || (lat == 0 && lng == 0)) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    /**
     * @return the latitude, or null if the venue has none
     */
    public Double gpsLat() {
        return MathUtil.parseDouble(getString("gps_lat"), null);
    }

    /**
     * @return the longitude, or null if the venue has none
     */
    public Double gpsLong() {
        return MathUtil.parseDouble(getString("gps_long"), null);
    }

    /**
     * @return true if there is enough information (position or address) to give directions to the venue
     */
    public boolean isDirectionsAvailable() {
        return isDirectionsAvailable(gpsLat(), gpsLong(), address());
    }

    /**
     * @return the deep map id of the venue (geo_mapping of its original serial), or -1 if it has none
     */
    public int getGeoId() {
        String originalSerial = original_serial();
        if (originalSerial == null || !SqliteDB.tableExists(Database.getDB(), "geo_mapping")) {
            return -1;
        }
        return Database.getDB().getInt("geo_mapping", "geo_id", "legacy_id = ?",
                new String[]{originalSerial}, null, null, null, -1);
    }

    public String pinPictureUrl() {
        return getString("pin_picture_url");
    }

    public int venueCategoryRef() {
        hydrate();
        return mVenueCategoryRef;
    }

    /**
     * @return the number of events taking place in this venue
     */
    public int nb_events(Context context) {
        return Database.getDB(context).getInt(Event.TABLE_NAME, "COUNT(*)", "venue = ?",
                new String[]{String.valueOf(serial())}, null, null, null, 0);
    }

    /**
     * @return true if the venue is a floor plan, whose sub venues are shown on its map
     */
    public boolean isFloor(Context context) {
        if (!SqliteDB.fieldExists(TABLE_NAME, "is_floorplan")) {
            return false;
        }
        return Database.getDB(context).getInt(TABLE_NAME, "is_floorplan", "serial = ?",
                new String[]{String.valueOf(serial())}, null, null, null, 0) == 1;
    }

    /**
     * @return cursor whose column 0 holds the serials of the venues inside this one
     */
    public Cursor subVenues(Context context) {
        Cursor cursor = null;
        try {
            cursor = Database.getDB(context).query("SELECT serial FROM " + TABLE_NAME + " WHERE parent_ref = ? ORDER BY sort_order, name",
                    new String[]{String.valueOf(serial())});
        } catch (Throwable t) {
            Log.e(TAG + ".subVenues( " + serial() + " )", t.toString());
        }
        return cursor;
    }

    /**
     * @return cursor whose column 0 holds the serials of the venues related to this one
     */
    public Cursor relatedVenues(Context context) {
        Cursor cursor = null;
        try {
            if (SqliteDB.tableExists(Database.getDB(context), "venue_related_venue_links")) {
                cursor = Database.getDB(context).query("SELECT related_venue FROM venue_related_venue_links WHERE venue = ?",
                        new String[]{String.valueOf(serial())});
            }
        } catch (Throwable t) {
            Log.e(TAG + ".relatedVenues( " + serial() + " )", t.toString());
        }
        return cursor;
    }

    /**
     * @return loader of the venues inside this one; column 0 holds the venue serial
     */
    public SqlCursorLoader subvenuesCursorLoader(Context context) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT v.serial AS _id, v.name, v.name_index FROM " + TABLE_NAME + " v WHERE v.parent_ref = ?");
        sql.sqlArgsAppend(String.valueOf(serial()));
        sql.sqlAppend(" ORDER BY v.sort_order, v.name COLLATE NOCASE");
        return new SqlCursorLoader(context, sql);
    }

    /**
     * @return loader of the indexes (event types) located in this venue, with the columns of Index.PROJECTION_INDEX
     */
    public SqlCursorLoader eventTypesCursorLoader(Context context) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT DISTINCT " + Index.getProjectionIndex().columnsSql() + " FROM " + Index.TABLE_NAME);
        sql.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
        sql.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        sql.sqlAppend(" WHERE event_type.venue_ref = ?");
        sql.sqlArgsAppend(String.valueOf(serial()));
        sql.sqlAppend(" GROUP BY event_type.serial ORDER BY event_type.sort_order, event_type.name COLLATE NOCASE");
        return new SqlCursorLoader(context, sql);
    }

    /**
     * @return the serial of the event taking place now in this venue, or -1 if none
     */
    public long getCurrentEventSerial() {
        long eventSerial = -1;
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query("SELECT serial FROM " + Event.TABLE_NAME
                            + " WHERE venue = ? AND time_start <= datetime('now') AND time_stop >= datetime('now')"
                            + " ORDER BY time_start LIMIT 1",
                    new String[]{String.valueOf(serial())});
            if (cursor != null && cursor.moveToFirst()) {
                eventSerial = cursor.getLong(0);
            }
        } catch (Throwable t) {
            Log.e(TAG + ".getCurrentEventSerial( " + serial() + " )", t.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventSerial;
    }

    @Override
    public boolean isFavorite() {
        return VenueFavorites.isFavorite(Controller.getContext(), mSerial);
    }

    @Override
    public void setFavorite(Context activityContext) {
        VenueFavorites.addVenue(activityContext, this);
    }

    @Override
    public void removeFavorite(Context activityContext) {
        VenueFavorites.deactivateVenue(activityContext, this);
    }

    @Override
    public int moveToNextStatus(Context context, int status) {
        return VenueFavorites.moveToNextStatus(context, this, status);
    }

    /**
     * @return the text shown in place of the venue name when an event has no venue
     */
    public static String getTBAText() {
        return Settings.getString("SEMANTICS_venue_name_fallback", R.string.venue_tba);
    }

    /**
     * @return true if there is enough information (position or address) to give directions
     */
    public static boolean isDirectionsAvailable(Double lat, Double lon, String address) {
        boolean hasPosition = lat != null && lon != null && !(lat == 0 && lon == 0);
        return hasPosition || !TextUtils.isEmpty(address);
    }

    /**
     * Loader of the venues without parent venue, of the given category (or all if -1) and of the selected top filter
     */
    public static SqlCursorLoader getTopLevelVenuesCursorLoader(Activity activity, long venueCategorySerial) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT DISTINCT v.serial AS _id, v.name, v.name_index FROM " + TABLE_NAME + " v");
        sql.sqlAppend(" WHERE (v.parent_ref IS NULL OR v.parent_ref = 0)");

        if (venueCategorySerial != -1) {
            sql.sqlAppend(" AND v.venue_category_ref = ?");
            sql.sqlArgsAppend(String.valueOf(venueCategorySerial));
        }

        int topFilter = TopFilter.getSelected(activity);
        if (topFilter != -1 && SqliteDB.fieldExists(TABLE_NAME, "top_filter_ref")) {
            sql.sqlAppend(" AND v.top_filter_ref = ?");
            sql.sqlArgsAppend(String.valueOf(topFilter));
        }

        sql.sqlAppend(" ORDER BY v.sort_order, v.name COLLATE NOCASE");
        return new SqlCursorLoader(activity, sql);
    }

    /**
     * Loader of the venues whose serial is in the given collection
     */
    public static SqlCursorLoader getVenuesBySerials(Context context, Collection<Long> venueSerials) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT DISTINCT v.serial AS _id, v.name, v.name_index FROM " + TABLE_NAME + " v");
        sql.sqlAppend(" WHERE v.serial IN (" + TextUtils.join(",", venueSerials) + ")");
        sql.sqlAppend(" ORDER BY v.sort_order, v.name COLLATE NOCASE");
        return new SqlCursorLoader(context, sql);
    }

    /**
     * Loader of the venues to pin on the map: column 0 holds the venue serial.
     *
     * @param venueCategoriesCsv the categories to show, or null to use the categories selected in the venue filter
     * @param mapRegionSerial    the map region shown, or 0 for all
     * @param zoomLevel          the zoom of the map, compared with the venues' min/max zoom
     * @param latLngBounds       the visible area, or null to ignore the position
     */
    public static SqlCursorLoader placesCursorLoader(Activity activity, String venueCategoriesCsv, long mapRegionSerial,
                                                     float zoomLevel, LatLngBounds latLngBounds) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT DISTINCT v.serial AS _id, v.name, v.gps_lat, v.gps_long FROM " + TABLE_NAME + " v");

        if (mapRegionSerial > 0) {
            sql.sqlAppend(" JOIN venue_map_region_links vmrl ON vmrl.venue = v.serial AND vmrl.map_region = ?");
            sql.sqlArgsAppend(String.valueOf(mapRegionSerial));
        }

        sql.sqlAppend(" WHERE v.gps_lat IS NOT NULL AND v.gps_lat <> '' AND v.gps_long IS NOT NULL AND v.gps_long <> ''");

        if (venueCategoriesCsv == null) {
            Set<Long> selected = VenueCategory.getSelected(activity);
            if (!selected.isEmpty()) {
                venueCategoriesCsv = TextUtils.join(",", selected);
            }
        }
        if (!TextUtils.isEmpty(venueCategoriesCsv)) {
            sql.sqlAppend(" AND v.venue_category_ref IN (" + venueCategoriesCsv + ")");
        }

        if (VenueFilter_F.isFavouritesFilterOn(activity)) {
            sql.sqlAppend(" AND v.serial IN (" + VenueFavorites.getActiveVenuesSerialCSV() + ")");
        }

        if (SqliteDB.fieldExists(TABLE_NAME, "min_zoom") && SqliteDB.fieldExists(TABLE_NAME, "max_zoom")) {
            sql.sqlAppend(" AND (v.min_zoom IS NULL OR v.min_zoom = '' OR v.min_zoom <= ?)");
            sql.sqlAppend(" AND (v.max_zoom IS NULL OR v.max_zoom = '' OR v.max_zoom = 0 OR v.max_zoom >= ?)");
            sql.sqlArgsAppend(String.valueOf(zoomLevel));
            sql.sqlArgsAppend(String.valueOf(zoomLevel));
        }

        if (latLngBounds != null) {
            sql.sqlAppend(" AND CAST(v.gps_lat AS REAL) BETWEEN ? AND ?");
            sql.sqlArgsAppend(String.valueOf(latLngBounds.southwest.latitude));
            sql.sqlArgsAppend(String.valueOf(latLngBounds.northeast.latitude));
            sql.sqlAppend(" AND CAST(v.gps_long AS REAL) BETWEEN ? AND ?");
            sql.sqlArgsAppend(String.valueOf(latLngBounds.southwest.longitude));
            sql.sqlArgsAppend(String.valueOf(latLngBounds.northeast.longitude));
        }

        sql.sqlAppend(" ORDER BY v.sort_order, v.name COLLATE NOCASE");
        return new SqlCursorLoader(activity, sql);
    }
}
