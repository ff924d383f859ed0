// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A tile overlay kept by a map.
 */
public final class TileOverlay {

    private final TileProvider mTileProvider;
    private final List<TileOverlay> mMapOverlays;

    /**
     * Made by GoogleMap.addTileOverlay, which keeps it in the map's overlays.
     */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> mapOverlays) {
        mTileProvider = options.getTileProvider();
        mMapOverlays = mapOverlays;
    }

    public void remove() {
        mMapOverlays.remove(this);
    }
}
