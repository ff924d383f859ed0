package com.selbero.azimov.interfaces;

import android.os.Bundle;

/**
 * Notified when an event is selected in a list.
 */
public interface OnEventSelectedListener {

    void onEventSelected(long eventSerial, Integer position, Bundle extras);
}
