package com.selbero.azimov.interfaces;

/**
 * Notified when an event is selected in a list (Schedule_F names it by the fragments package's name).
 */
public interface OnEventSelectedListener extends com.selbero.azimov.fragments.OnEventSelectedListener {
}
