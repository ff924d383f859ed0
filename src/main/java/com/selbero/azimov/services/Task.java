package com.selbero.azimov.services;

/**
 * A unit of work run by a {@link WorkQueue} on one of its background threads.
 */
public abstract class Task implements Runnable {

    /**
     * @return the key identifying the work of this task (e.g. the URL it requests), or null
     */
    public String getTaskKey() {
        return null;
    }
}
