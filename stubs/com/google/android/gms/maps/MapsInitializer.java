// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /**
     * The stand-in map needs no renderer, so there is nothing to set up.
     */
    public static void initialize(Context context) {
    }
}
