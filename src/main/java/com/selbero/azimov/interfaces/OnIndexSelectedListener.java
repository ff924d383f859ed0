package com.selbero.azimov.interfaces;

/**
 * Notified when an index (exhibitor, speaker ...) is selected in a list.
 */
public interface OnIndexSelectedListener {

    void onIndexSelected(long indexSerial, Integer position);
}
