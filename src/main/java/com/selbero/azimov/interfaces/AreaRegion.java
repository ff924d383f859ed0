package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * The map region an area map starts on.
 */
public interface AreaRegion {

    LatLng getLocation();

    float getInitZoom();
}
