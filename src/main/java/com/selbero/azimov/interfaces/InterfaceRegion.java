package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * A region shown on both the Google map and the deep (indoor) map, with the
 * zoom levels at which the map switches.
 */
public interface InterfaceRegion {

    enum MapType {
        gmap, deep_map
    }

    boolean shouldSwitch(MapType mapType, double zoomLevel, LatLng point);

    float zoomInLevel(MapType mapType);

    float zoomOutLevel(MapType mapType);

    MapType startMap();

    boolean canSwitch();
}
