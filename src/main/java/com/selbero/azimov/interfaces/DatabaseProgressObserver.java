package com.selbero.azimov.interfaces;

/**
 * Observes the download of a new event database.
 */
public interface DatabaseProgressObserver {

    /**
     * @param progress the download progress, 0 to 100
     */
    void onProgress(int progress);

    void onDatabaseDownloadError(String message);
}
