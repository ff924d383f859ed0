package com.selbero.azimov.interfaces;

/**
 * Checks for, downloads and switches to new event databases.
 */
public interface DBDownloadController extends LifeCycleObserver, DatabaseProgressObserver {

    /**
     * Open the newly downloaded database if one is available
     */
    void switchToNewDb();
}
