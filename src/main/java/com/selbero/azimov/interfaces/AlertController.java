package com.selbero.azimov.interfaces;

/**
 * Shows in-app alerts (AlertInfo bus events) over the activity.
 */
public interface AlertController extends LifeCycleObserver {
}
