package com.selbero.azimov.interfaces;

/**
 * Notified when an attendee is selected in a list.
 */
public interface OnAttendeeSelectedListener {

    void onAttendeeSelected(long attendeeSerial, Integer position);
}
