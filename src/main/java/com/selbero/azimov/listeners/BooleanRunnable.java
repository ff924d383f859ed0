package com.selbero.azimov.listeners;

/**
 * Computes a boolean.
 */
public interface BooleanRunnable {

    boolean run();
}
