package com.selbero.azimov.interfaces;

/**
 * Runs the attendee data synchronisation along the activity life cycle.
 */
public interface SyncController extends LifeCycleObserver {
}
