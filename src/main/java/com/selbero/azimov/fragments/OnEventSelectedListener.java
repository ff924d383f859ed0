package com.selbero.azimov.fragments;

import android.os.Bundle;

/**
 * Notified when an event is selected in a list of the fragments package (Schedule_F).
 */
public interface OnEventSelectedListener {

    /**
     * @param eventSerial the selected event
     * @param position    its position in the list
     * @param extras      extra arguments for the details page, may be null
     */
    void onEventSelected(long eventSerial, Integer position, Bundle extras);
}
