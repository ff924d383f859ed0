/*
 * Looks up the region's center geo ids once, in the constructor, from a comma-separated list of
 * legacy ids via the geo_mapping table, and getCenter hands back that array. The map is then
 * pinned to the deep map: both zoom levels come from DeepMapSettings, and both switch checks
 * return false.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.InterfaceRegion;
import com.selbero.azimov.util.DeepMapSettings;

/**
 * Region that starts on the deep map and does not allow switching.
 */
public class OnlyDeepMapRegion implements InterfaceRegion {

    /**
     * Starts as a zero-length array, so getCenter never returns null, even when the constructor
     * skips the query.
     */
    private long[] mCenter = new long[0];
    public OnlyDeepMapRegion(String mappingIds) {

        // A null or empty argument skips the database entirely and leaves the empty array in
        // place.
        if (!TextUtils.isEmpty(mappingIds)) {
            // Each id is quoted by sqlEscapeString before it joins the IN list, so "12,34" becomes
            // '12','34'.
            String ids[] = mappingIds.split(",");
            String in = "";
            for (String id : ids) {
                if (in != "") {
                    in += ",";
                }
                in += DatabaseUtils.sqlEscapeString(id);
            }

            // select geo_id from geo_mapping where legacy_id in (<bundled geo ids>)
            Cursor cursor = Database.getDB(Controller.getInstance()).query("SELECT geo_id from geo_mapping WHERE legacy_id IN (" + in + ")");

            // The array length is the number of matched rows, not the number of ids given, so ids
            // with no mapping row simply drop out.
            mCenter = new long[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext()) {
                mCenter[(i++)] = cursor.getLong(0);
            }

            cursor.close();
        }
    }

    public long[] getCenter() {
        return mCenter;
    }

    @Override
    public float zoomInLevel(MapType mapType) {
        return DeepMapSettings.getInstance().getStartFloorLevel();
    }

    @Override
    public float zoomOutLevel(MapType mapType) {
        return DeepMapSettings.getInstance().getDefaultOutZoom();
    }

    @Override
    public MapType startMap() {
        return MapType.deep_map;
    }

    @Override
    public boolean canSwitch() {
        return false;
    }

    @Override
    public boolean shouldSwitch(MapType mapType, double zoom, LatLng center) {
        return false;
    }
}
