/*
 * Holds the target for a map switch: an optional position, a zoom level, a map mode, and a bearing
 * that can be changed later. The mode-only constructor sets no position and a zoom of -1.
 */
package com.selbero.azimov.model;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.enums.MapMode;

public class SwitchInfo {

    @Nullable
    public final LatLng latLng;
    public final float zoomLevel;
    public final MapMode mode;

    private float bearing;

    public SwitchInfo(@Nullable LatLng latLng, float zoomLevel, MapMode mode){
        this.latLng = latLng == null? null : latLng;
        this.zoomLevel = zoomLevel;
        this.mode = mode;
    }

    public SwitchInfo(MapMode mode){
        this.latLng = null;
        this.zoomLevel = -1;
        this.mode = mode;
    }


    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
