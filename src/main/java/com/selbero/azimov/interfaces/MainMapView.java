package com.selbero.azimov.interfaces;

import android.widget.TextView;

/**
 * A map screen with a region title and a region selector.
 */
public interface MainMapView {

    TextView getTxtMapRegionTitle();

    TextView getTxtMapRegionSelector();
}
