package com.selbero.azimov.interfaces;

/**
 * A fragment that wants to consume back presses.
 */
public interface BackPressObserver extends OnBackPressListener {
}
