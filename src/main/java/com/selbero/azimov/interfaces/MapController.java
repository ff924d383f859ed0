package com.selbero.azimov.interfaces;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Provides the position, zoom and overlay of a map screen.
 */
public interface MapController {

    LatLng getMapPosition();

    float getZoomLevel();

    void initMaps(Activity activity);

    void setOverlay(GoogleMap map);
}
