package com.selbero.azimov.interfaces;

/**
 * Follows the progress of a download or an unpacking.
 */
public interface OnProgressListener {

    void onProgressChange(long current, long total);
}
