// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps.model;

/**
 * A tile overlay kept by a map.
 */
public final class TileOverlay {

    private final TileProvider mTileProvider;

    /**
     * Made by GoogleMap.addTileOverlay.
     */
    public TileOverlay(TileOverlayOptions options) {
        mTileProvider = options.getTileProvider();
    }
}
