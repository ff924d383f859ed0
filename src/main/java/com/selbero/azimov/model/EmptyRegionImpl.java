package com.selbero.azimov.model;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.interfaces.AreaRegion;

/**
 * The region used until a real one is known: the origin, fully zoomed out.
 */
public class EmptyRegionImpl implements AreaRegion {

    @Override
    public LatLng getLocation() {
        return new LatLng(0, 0);
    }

    @Override
    public float getInitZoom() {
        return 0f;
    }
}
