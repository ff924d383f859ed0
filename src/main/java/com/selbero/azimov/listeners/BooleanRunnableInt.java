package com.selbero.azimov.listeners;

/**
 * Handles an int (a response code) and tells whether it was handled.
 */
public interface BooleanRunnableInt {

    boolean run(int value);
}
