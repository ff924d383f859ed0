/*
 * Reads map region rows from the app database and keeps the user's selected region serial in
 * Prefs. Query builders share the static PROJECTION_MAP_REGION_LIST. When deep maps are enabled,
 * they first append two extra columns to it, so column lookups by name go through that same
 * projection. Lookups such as getOverlayUrl or isMapRegionInOcean first resolve a serial (from
 * Prefs, from the first visible region, or from a venue link), then read one column through
 * getMapRegionString. prepareMapTiles runs only when Util.isOpenGlV2Ready passes: it unzips the
 * overlays bundled under the "overlays" asset folder once, guarded by two global flags, and can
 * optionally request tile downloads for every visible region.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.SQLException;

/**
 * Map regions are used through static accessors only: each takes a serial or venue serial and
 * queries the map_region table directly, and do_hydrate loads nothing into instances.
 */
public class MapRegion extends DataObject {
    private static final String TAG = "MapRegion";

    /**
     * Key for the selected region serial in Prefs; while it is absent, getCurrentMapRegionSerial
     * falls back to the first visible region.
     */
    public static final String PREF_NAME = "map_region_serial";

    /**
     * Preference - have we copied files
     */
    private static final String PREF_OVERLAY_FILES_COPIED = "com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPIED";

    /**
     * Preference - are we currently copying files
     */
    public static final String PREF_OVERLAY_FILES_COPYING = "com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPYING";

    /**
     * Columns selected for map regions
     */
    public static final Projection PROJECTION_MAP_REGION_LIST = new Projection("map_region.serial _id",
            "map_region.name", "map_region.tiles_url", "map_region.gps_lat",
            "map_region.gps_long", "map_region.zoom_level", "map_region.show_main_map", "map_region.min_zoom", "map_region.max_zoom", "map_region.sort_order",
            "map_region.subtitle", "map_region.ocean_map");

    /**
     * Column index const
     */
    public static final int GPS_LAT_INDEX = 3, GPS_LNG_INDEX = 4, GPS_ZOOM_LEVEL = 5,
            GPS_ZOOM_MAX = 8, GPS_ZOOM_MIN = 7;

    @Override
    public String getTableName() {
        return "map_region";
    }

    /**
     * Return the current map serial, first one if nothing previously selected
     * @param c
     * @return
     */
    public static long getCurrentMapRegionSerial(Context c) {
        // A stored serial is returned as is, even if that region is no longer visible; the
        // fallback query runs only when the key is missing, and its result is not saved back.
        return Prefs.getInstance().contains(PREF_NAME) ? Prefs.getInstance()
                .get(PREF_NAME, 0L) : getFirstMapRegionSerial(c);
    }

    /**
     * Save the current map region serial
     * @param c
     * @param serial
     */
    public static void setCurrentMapRegionSerial(Context c, long serial) {
        Prefs.getInstance().put(PREF_NAME, serial);
    }

    public static String getCurrentOverlayUrl(Context c) {
        final long serial = getCurrentMapRegionSerial(c);

        return getOverlayUrl(c, serial);
    }

    public static boolean isCurrentMapRegionInOcean(Context c) {
        final long serial = getCurrentMapRegionSerial(c);

        return isMapRegionInOcean(c, serial);
    }

    public static boolean isMapRegionInOcean(Context c, final long serial) {
        final String result = getMapRegionString(c, serial, "map_region.ocean_map");

        // The flag is compared as text, so only a stored "1" counts; a null result (no visible
        // region with that serial) or "0" gives false.
        return "1".equals(result);
    }

    /**
     * Counts only the regions the main list shows, i.e. rows with show_main_map=1.
     */
    public static int getCount(Context c) {
        final Cursor cur = getMapRegionsCursor();

        final int count = cur.getCount();

        cur.close();

        return count;
    }

    /**
     * Returns the first map_region serial which is visible
     * @param c
     * @return
     */
    public static long getFirstMapRegionSerial(Context c) {
        // -1 stays as the result when the query throws (null cursor) or returns no rows.
        long serial = -1;

        // get first map region on a query
        final Cursor cursor = getMapRegionsCursor();
        if (cursor != null) {
            // Rows come sorted by sort_order, then name, then subtitle, so the first row is the
            // region the list shows on top.
            if (cursor.moveToFirst()) {
                // return first one
                serial = cursor.getLong(PROJECTION_MAP_REGION_LIST
                        .index("_id"));
            }
            // clean up
            cursor.close();
        }
        return serial;
    }

    public static SqlQuery getMapRegionsQuery() {
        final SqlQuery q = new SqlQuery();

        // Must run before columnsSql() so the SELECT list, and the positions later read through
        // index(), include the deep map columns when that feature is on.
        setDeepMapExtraSelect();

        final String sql = "SELECT " + PROJECTION_MAP_REGION_LIST.columnsSql() + " FROM map_region WHERE map_region.show_main_map=1 ORDER BY map_region.sort_order, map_region.name, map_region.subtitle";
        q.sqlAppend(sql);
        return q;
    }

    public static void setDeepMapExtraSelect() {
        // Adds to the shared static projection, so every query built from it afterwards selects
        // these columns too.
        if(DeepMapSettings.getInstance().isEnabled() ) {
            PROJECTION_MAP_REGION_LIST.addColumn("map_region.is_deep_map");
            PROJECTION_MAP_REGION_LIST.addColumn("map_region.deep_map_centre_id");
        }
    }

    /**
     * Returns the query for getting a single map region based on the given map
     * serial
     *
     * @param mapSerial
     * @return
     */
    public static SqlQuery getMapRegionQuery(final long mapSerial) {
        final SqlQuery q = new SqlQuery();

        setDeepMapExtraSelect();

        // The serial is concatenated into the SQL, and the show_main_map=1 filter means a hidden
        // region yields an empty cursor even though its row exists.
        final String sql = "SELECT " + PROJECTION_MAP_REGION_LIST.columnsSql()
                + " FROM map_region WHERE map_region.show_main_map=1 AND serial="
                + mapSerial;

        q.sqlAppend(sql);
        return q;
    }

    /**
     * Returns a loader on all map regions to display
     */
    public static SqlCursorLoader getMapRegionsCursorLoader(final Context context) {
        /**
         * build query
         */
        final SqlQuery q = getMapRegionsQuery();

        // The loader runs the same SQL, with the same column order and sorting, as
        // getMapRegionsCursor.
        return new SqlCursorLoader(context, q);
    }

    /**
     * Returns a venue's map region from it's serial
     *
     * @param c An active context
     * @param venueSerial The desired venue's serial
     * @return
     */
    public static Cursor getMapRegionCursorFromVenueSerial(Context c, long venueSerial) {
        // A venue with no link gives serial -1, which is passed straight into the single-region
        // query.
        return getMapRegionCursor(c, getMapRegionSerialFromVenueSerial(c, venueSerial));
    }

    /**
     * Returns the serial from a venue serial
     * @param c
     * @param venueSerial
     * @return
     */
    public static long getMapRegionSerialFromVenueSerial(Context c, long venueSerial) {
        // Only the first link row is used if a venue is linked to several regions; a SQLException
        // is logged and the method returns -1.
        final String sql = "SELECT map_region FROM venue_map_region_links WHERE venue="
                + venueSerial;
        Cursor cursor = null;
        try {
            cursor = Database.getDB(c).query(sql);
        } catch (final SQLException e) {
            Log.e(TAG, "getMapRegionSerialFromVenueSerial", e);
        }
        long serial = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                serial = cursor.getLong(0);
            }

            cursor.close();
        }

        return serial;
    }

    /**
     * Returns a cursor for the given map region serial
     * @param serial
     * @return
     */
    public static Cursor getMapRegionCursor(Context c, long serial) {
        Cursor cursor = null;
        try {
            final SqlQuery query = getMapRegionQuery(serial);
            // Query errors are logged and yield null, so callers must handle null as well as an
            // empty cursor.
            cursor = Database.getDB(c).query(query);
        } catch (final SQLException e) {
            Log.e(TAG, "getMapRegionCursor", e);
        }

        return cursor;
    }

    /**
     * Returns the query for a venue's map region details from it's serial
     *
     * @param venueSerial The desired venue's serial
     * @return
     */
    public static String  getMapRegionDataFromSerial( long venueSerial) {
        setDeepMapExtraSelect();

        // Returns SQL text only; the join keeps visible regions linked to the inlined venue
        // serial.
        final String sql = "SELECT " + PROJECTION_MAP_REGION_LIST.columnsSql()
                + " FROM map_region JOIN  venue_map_region_links ON venue_map_region_links.map_region = serial WHERE map_region.show_main_map=1 AND  venue_map_region_links.venue = "+ venueSerial;
        return sql;
    }

    /**
     * Returns a cursor on all map regions to display
     *
     * @return
     */
    public static Cursor getMapRegionsCursor() {
        Cursor cursor = null;
        try {
            final SqlQuery query = getMapRegionsQuery();
            // Uses the no-argument Database.getDB() and the raw SQL string, unlike the
            // context-based lookups.
            cursor = Database.getDB().query(query.getSql());
        } catch (final SQLException e) {
            Log.e(TAG, "getMapRegionsCursor", e);
        }

        return cursor;
    }

    public static String getOverlayUrlFromVenueSerial(Context c, long venueSerial) {
        final long serial = getMapRegionSerialFromVenueSerial(c, venueSerial);

        return getOverlayUrl(c, serial);
    }

    public static String getMapRegionString(final Context c, final long serial, final String columnName) {
        Cursor cursor = null;
        String result = null;
        try {
            final SqlQuery query = getMapRegionQuery(serial);
            cursor = Database.getDB(c).query(query);
            // An unknown or hidden serial leaves result null, which isMapRegionInOcean and
            // getDefaultMapMode treat as not set.
            if (cursor.moveToFirst()) {
                // return the requested column
                result = cursor.getString(PROJECTION_MAP_REGION_LIST
                        .index(columnName));
            }
        } catch (final SQLException e) {
            Log.e(TAG, "getMapRegionString", e);
        } finally {
            // The cursor is closed on every path, including after a logged SQLException.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    public static String getOverlayUrl(Context c, final long serial) {
        return getMapRegionString(c, serial, "tiles_url");
    }

    /**
     * Return the name and subtitle for the current map region
     * @param c
     * @return
     */
    public static String getCurrentMapRegionNameSubtitle(final Context c) {
        // Name and subtitle come from two separate queries; name "Harbour" with subtitle "North"
        // gives "Harbour - North", while an empty or null subtitle leaves just the name.
        final long serial = getCurrentMapRegionSerial(c);
        String result = getMapRegionString(c, serial, "name");
        final String subtitle = getMapRegionString(c, serial, "subtitle");
        if (!TextUtils.isEmpty(subtitle)) {
            result += " - " + subtitle;
        }

        return result;
    }

    /**
     * Returns the overlay, if any, for this packaged map name
     *
     * @param c
     * @param mapName
     * @return
     */
    public static String getOverlayUrlFromPackagedMapName(Context c, String mapName) {
        final SqlQuery sq = new SqlQuery();
        // Matches any tiles_url containing the map name followed by a dot, e.g. mapName "city"
        // matches a url containing "city."; only the first row's url is returned.
        final String sql = "SELECT tiles_url FROM map_region WHERE "
                + "tiles_url LIKE '%" + mapName + ".%'";
        sq.sqlAppend(sql);
        Cursor cursor = null;
        String result = null;
        try {
            cursor = Database.getDB(c).query(sq);
            if (cursor.moveToFirst()) {
                // return tile url
                result = cursor.getString(0);
            }
        } catch (final SQLException e) {
            Log.e(TAG, "getOverlayUrlFromPackagedMapName", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns true if the assets folder contains all map data
     *
     * @param c
     * @param overlayUrl
     * @return
     */
    public static boolean isMapRegionPackaged(Context c, String overlayUrl) {
        boolean result = false;

        if (overlayUrl != null) {
            final AssetManager am = c.getAssets();
            try {
                // All ".mp3" text is removed from each asset name before lookup, so "city.mp3" is
                // searched as "city"; result is true if any packaged asset's url equals
                // overlayUrl, and stays false for an empty folder or no match.
                final String[] files = am.list("overlays");
                for (String file : files) {
                    file = file.replace(".mp3", "");
                    final String url = getOverlayUrlFromPackagedMapName(c, file);
                    if (!TextUtils.isEmpty(url)) {
                        if (url.equals(overlayUrl)) {
                            result = true;
                        }
                    }
                }
            } catch (final IOException e) {
                Log.e("MapRegion.isMapRegionPackaged()",
                        "Failed to check assets overlays", e);
            }
        }

        return result;
    }

    /**
     * Deploys packaged overlays once and, if configured, downloads all
     * overlay tile packages
     *
     * @param c
     */
    public static void prepareMapTiles(final Context c) {
        // When this check fails, nothing is unzipped and no downloads are requested.
        if (Util.isOpenGlV2Ready(c)) {
            // use packaged maps?
            final boolean use_packaged = Settings.getBoolean(
                    "CONFIG_maps_use_packaged", true);

            if (use_packaged) {
                // have we already copied them
                final boolean copied_maps = PrefsGlobal.getInstance().get(
                        PREF_OVERLAY_FILES_COPIED, false);
                final boolean copying_maps = PrefsGlobal.getInstance().get(
                        PREF_OVERLAY_FILES_COPYING, false);
                // COPYING is set before the work starts, so a caller that sees it skips copying.
                // COPIED is set afterwards whether or not the loop finished, so while these flags
                // are stored the copy runs at most once.
                if (copied_maps == false && copying_maps == false) {
                    PrefsGlobal.getInstance().put(PREF_OVERLAY_FILES_COPYING,
                            true);
                    final AssetManager am = c.getAssets();
                    try {
                        final String[] files = am.list("overlays");
                        for (String file : files) {
                            final String fileName = file.replace(".mp3", "");
                            final String url = getOverlayUrlFromPackagedMapName(
                                    c, fileName);
                            // Only assets whose name matches some region's tiles_url are unzipped;
                            // the rest are skipped.
                            if (!TextUtils.isEmpty(url)) {
                                final InputStream stream = am.open("overlays/"
                                        + file);

                                // unzip from package
                                MapTileDownloader.unzipOverlay(c, stream, 0,
                                        null, url);

                                // map has been refreshed
                                final Places_F.OnMapRefresh ev = new Places_F.OnMapRefresh(
                                        url);
                                // One OnMapRefresh event is posted for each unzipped overlay,
                                // carrying that overlay's url.
                                BusProvider.getInstance().post(ev);
                            }
                        }
                    } catch (final IOException e) {
                        Log.e("MapRegion.copyOverlaysToDevice()",
                                "Failed to copy assets overlays", e);
                    }

                    PrefsGlobal.getInstance().put(PREF_OVERLAY_FILES_COPYING,
                            false);
                    PrefsGlobal.getInstance().put(PREF_OVERLAY_FILES_COPIED,
                            true);
                }
            }

            final boolean download_all = Settings.getBoolean(
                    "CONFIG_maps_download_all_overlays", false);
            if (download_all) {
                final Cursor cursor = getMapRegionsCursor();
                if (cursor != null) {
                    // Stepping with moveToNext from the starting position visits every visible
                    // region in list order and requests one tile package per tiles_url.
                    while (cursor.moveToNext()) {
                        final int index = cursor
                                .getColumnIndex("map_region.tiles_url");
                        final String overlay = cursor.getString(index);

                        MapTileDownloader.downloadTilePackage(c, overlay, null);
                    }
                    cursor.close();
                }
            }
        }
    }

    public static boolean areDeepMapColumnsPresent(Context c) {
        // Checks the table schema, not a row, so it tells whether the deep map columns can be
        // selected at all.
        return SqliteDB.fieldExists(Database.getDB(c), "map_region", "map_region.is_deep_map");
    }

    /**
     * Empty, since all region data is read through the static queries.
     */
    @Override
    protected void do_hydrate() {

    }

    public static MapMode getDefaultMapMode() {
        MapMode mm = MapMode.gmap;
        // deepMap is chosen only when the feature is enabled and the current region's is_deep_map
        // reads "1"; any other value, including null for a hidden region, keeps gmap.
        if (DeepMapSettings.getInstance().isEnabled()) {
            final long currentSerial = getCurrentMapRegionSerial(Controller.getContext());
            final String isDeepMap = getMapRegionString(Controller.getContext(), currentSerial, "map_region.is_deep_map");
            if ("1".equals(isDeepMap)) {
                mm = MapMode.deepMap;
            }
        }

        return mm;
    }
}
