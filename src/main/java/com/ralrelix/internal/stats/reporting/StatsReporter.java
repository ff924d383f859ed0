package com.ralrelix.internal.stats.reporting;

public interface StatsReporter {
    /**
     * Count a failed call to the proximity service.
     */
    void reportFailure();
}
