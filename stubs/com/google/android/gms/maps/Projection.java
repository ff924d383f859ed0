// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of a camera onto a view of the given size (256 dp tiles, tilt and bearing ignored).
 */
public final class Projection {

    private static final double TILE_SIZE = 256.0;

    private final CameraPosition mCamera;
    private final int mWidthDp;
    private final int mHeightDp;

    Projection(CameraPosition camera, int widthDp, int heightDp) {
        mCamera = camera;
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double worldSize = TILE_SIZE * Math.pow(2.0, mCamera.zoom);
        double centerX = (mCamera.target.longitude + 180.0) / 360.0 * worldSize;
        double sinLat = Math.sin(Math.toRadians(mCamera.target.latitude));
        double centerY = (0.5 - Math.log((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * Math.PI)) * worldSize;

        double halfWidth = Math.min(mWidthDp, worldSize) / 2.0;
        double halfHeight = mHeightDp / 2.0;
        double top = Math.max(0.0, centerY - halfHeight);
        double bottom = Math.min(worldSize, centerY + halfHeight);

        LatLng southwest = new LatLng(latitude(bottom, worldSize), longitude(centerX - halfWidth, worldSize));
        LatLng northeast = new LatLng(latitude(top, worldSize), longitude(centerX + halfWidth, worldSize));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double longitude(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    private static double latitude(double y, double worldSize) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
    }
}
