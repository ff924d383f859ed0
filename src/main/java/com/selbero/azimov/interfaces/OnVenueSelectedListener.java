package com.selbero.azimov.interfaces;

/**
 * Notified when a venue is selected in a list.
 */
public interface OnVenueSelectedListener {

    void onVenueSelected(long venueSerial, Integer position);
}
