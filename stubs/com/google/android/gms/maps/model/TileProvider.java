// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps.model;

/**
 * Supplies the tiles of a tile overlay.
 */
public interface TileProvider {

    Tile getTile(int x, int y, int zoom);
}
