package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;

import java.io.File;

/**
 * OverlayMap - A representation of an overlay map for a google map
 * extends {@link DataObject}
 */
@Deprecated
public class OverlayMap extends DataObject {
    // Log tag
    private static final String TAG = "OverlayMap";

    /**
     *   OVERLAY MAPS LIST PROJECTIONS
     */

    public static Projection PROJECTION_OVERLAY_MAPS_CLOSEST = new Projection("overlay_map.tiles_url",
            "overlay_map.gps_lat",
            "overlay_map.gps_long");

    /**
     * Nothing to hydrate, because every lookup here is static.
     */
    @Override
    protected void do_hydrate() {

    }

    @Override
    public String getTableName() {
        return "overlay_map";
    }


    /*
    * ------------------------------
    * ------OVERLAY SPECIFIC-------
    * ------------------------------
    */

    /**
     * Method for getting the cursor for the overlaysUrls
     * @return cursor, null on failure
     */
    public static Cursor overlaysUrls () {
        // Returns null if the query throws. Otherwise the caller owns the cursor and must close
        // it.
        Cursor cursor = null;
        try {
            String query = "SELECT tiles_url FROM overlay_map";

            // execute DB query
            cursor = Database.getDB().query(query);
        } catch (Throwable t) {
            Log.e(TAG, "overlaysUrls", t);
        }
        return cursor;
    }

    /**
     * Method for getting OP overlay url
     * @return the tiles url, null if it could not be found
     */
    public static String getOlympicParkUrl (){
        String tilesUrl = null;
        try {
            // SQLite LIKE with no wildcards matches the whole name, ignoring ASCII case.
            String query = "SELECT tiles_url FROM overlay_map WHERE name LIKE 'Olympic Park'";
            tilesUrl = Database.getDB().getString(query);
        } catch (Throwable t) {
            Log.e(TAG, "getOlympicParkUrl", t);
        }
        return tilesUrl;
    }

    /**
     * Method for getting closest overlay maps
     * @param ctx the context to access Database with
     * @return SqlCursorLoader
     */
    public static SqlCursorLoader getClosestOverlayCursorLoader(Context ctx) {


        // Only overlays flagged show_main_map=1 are loaded, with columns in the
        // PROJECTION_OVERLAY_MAPS_CLOSEST order.
        return new SqlCursorLoader(ctx, Database.getDB().getSQLiteDatabase(),
                "overlay_map",
                PROJECTION_OVERLAY_MAPS_CLOSEST.columnsSqlArray(),
                "overlay_map.show_main_map=1", null, null);
    }

    /**
     * Method for getting the min and max zoom levels for a map overlay
     *
     * @return array holding the min and max zoom
     */
    public static int[] getOverlayMinMaxZooms(Context context, String overlayUrl) {
        // setup array for holding min and max values
        int[] minMaxZoom = new int[]{0, 0};

        // setup prefs constants
        final String PREFS_MIN_ZOOM = overlayUrl + "_minZoom";
        // Prefs keys are derived from the url itself, so each overlay caches its own pair.
        final String PREFS_MAX_ZOOM = overlayUrl + "_maxZoom";

        String strMinZoom = null;
        String strMaxZoom = null;

        // check if file is cached
        if (Prefs.getInstance().contains(PREFS_MIN_ZOOM) && Prefs.getInstance().contains(PREFS_MAX_ZOOM)) {
            // load cached values
            minMaxZoom[0] = Prefs.getInstance().get(PREFS_MIN_ZOOM, 0);
            // Cached values are used only when both keys exist. Otherwise the lookup starts from
            // the DB again.
            minMaxZoom[1] = Prefs.getInstance().get(PREFS_MAX_ZOOM, 0);
        } else {
            try {
                // fetch min_zoom from DB
                String minZoom = "SELECT min_zoom FROM overlay_map WHERE tiles_url LIKE " + DatabaseUtils.sqlEscapeString(overlayUrl);
                // The escaped url is compared with LIKE, so % or _ inside it act as wildcards and
                // ASCII case is ignored.
                strMinZoom = Database.getDB().getString(minZoom);

                // fetch max_zoom from DB
                String maxZoom = "SELECT max_zoom FROM overlay_map WHERE tiles_url LIKE " + DatabaseUtils.sqlEscapeString(overlayUrl);
                strMaxZoom = Database.getDB().getString(maxZoom);
            } catch (Throwable t) {
                Log.e(TAG, "getOverlayMinMaxZooms", t);
            }

            if (strMinZoom != null && strMaxZoom != null) {
                // DB contained values, now parse
                try {
                    // DB values are shifted down by one before use and caching, so min_zoom "10"
                    // and max_zoom "17" give {9, 16}.
                    minMaxZoom[0] = Integer.parseInt(strMinZoom) - 1;
                    minMaxZoom[1] = Integer.parseInt(strMaxZoom) - 1;

                    // save to prefs
                    Prefs.getInstance().put(PREFS_MIN_ZOOM, minMaxZoom[0]);
                    Prefs.getInstance().put(PREFS_MAX_ZOOM, minMaxZoom[1]);
                } catch (NumberFormatException e) {
                    // If only the max fails to parse, the min already set is still returned, and
                    // nothing is cached.
                    Log.e(TAG, "getOverlayMinMaxZooms", e);
                }
            } else {
                // DB didn't contain values, could be an offline version
                // attempt to get value from file
                File zipFile = FileCache.getInstance().getFileCached(overlayUrl);
                // Reached when either DB value is missing. The zooms are read from the cached zip
                // and persisted, so later calls skip the DB.
                if (zipFile != null) {
                    // get min / max values
                    minMaxZoom = MapOverlaysUtils.getOverlayMinMaxZoom(zipFile);
                    // persist values
                    Prefs.getInstance().put(overlayUrl + "_minZoom", minMaxZoom[0]);
                    Prefs.getInstance().put(overlayUrl + "_maxZoom", minMaxZoom[1]);
                }
            }
        }

        // Stays {0, 0} when neither the prefs, the DB nor a cached file supplies values.
        return minMaxZoom;
    }

    /**
     * Method for getting the attached overlay for a Top Filter Venue, if any
     * @param serial - the serial reference of the Top Filter Venue
     * @return the overlay tile url, null if one could not be found
     */
    public static String getOverlayFromTopFilterVenue(int serial){
        String tilesUrl = null;
        try {
            // Null when the venue has no overlay_map_ref or no matching overlay row.
            String query = "SELECT overlay_map.tiles_url"
                         + " FROM overlay_map"
                         + " JOIN top_filter_venue ON top_filter_venue.overlay_map_ref=overlay_map.serial"
                         + " WHERE top_filter_venue.serial=" + serial;
            tilesUrl = Database.getDB().getString(query);
        } catch (Exception e) {
            Log.e(TAG, "getOverlayFromTopFilterVenue", e);
        }
        return tilesUrl;
    }
}
