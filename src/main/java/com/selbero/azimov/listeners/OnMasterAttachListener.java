package com.selbero.azimov.listeners;

/**
 * Notified when the master fragment of a dual panel is attached.
 */
public interface OnMasterAttachListener {

    void onAttach();
}
