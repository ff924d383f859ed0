package com.selbero.azimov.model;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.interfaces.AreaRegion;

/**
 * The region an area map starts on: a position and a zoom level. Posted on the bus when the region changes.
 */
public class AreaRegionImpl implements AreaRegion {

    private final LatLng mLocation;
    private final float mInitZoom;

    public AreaRegionImpl(LatLng location, float initZoom) {
        mLocation = location;
        mInitZoom = initZoom;
    }

    @Override
    public LatLng getLocation() {
        return mLocation;
    }

    @Override
    public float getInitZoom() {
        return mInitZoom;
    }
}
