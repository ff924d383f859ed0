package com.selbero.azimov.interfaces;

/**
 * Shows the indeterminate progress in the action bar.
 */
public interface ActionBarProgressController extends LifeCycleObserver {
}
