package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Notified as the data of a map is loaded.
 */
public interface OnMapDataReadyListener {

    void onPinReady(MarkerOptions markerOptions, long serial);

    void onDataReady();
}
