// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new target and zoom, keeping tilt and bearing.
 */
public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
    }
}
