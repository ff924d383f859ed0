package com.selbero.azimov.otto;

/**
 * Bus event: the download of the attendee matches finished.
 */
public class MatchesDownloaded {

    public final boolean success;

    public MatchesDownloaded(boolean success) {
        this.success = success;
    }
}
