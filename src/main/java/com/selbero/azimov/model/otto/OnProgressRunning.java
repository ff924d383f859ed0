package com.selbero.azimov.model.otto;

/**
 * Bus event: a background task started (true) or ended (false); the host shows or hides its indicator.
 */
public class OnProgressRunning {

    public final boolean mProgressRunning;

    public OnProgressRunning(boolean progressRunning) {
        mProgressRunning = progressRunning;
    }
}
