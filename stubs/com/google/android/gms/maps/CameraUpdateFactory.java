// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
