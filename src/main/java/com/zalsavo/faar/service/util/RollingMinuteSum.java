package com.zalsavo.faar.service.util;

import com.ralrelix.android.util.TimeSource;

/**
 * Calculate the sum of the last 60 minutes, keeping one bucket per minute
 */
public final class RollingMinuteSum {
    private final TimeSource clock;
    private double[] buckets;
    /**
     * Starts at 0, so the first call sees a very large elapsed count and clears all buckets.
     */
    private int lastMinute;
    private int bucketCount = 60;

    public RollingMinuteSum(TimeSource clock) {
        this.clock = clock;
        this.buckets = new double[bucketCount];
    }

    public final synchronized void add(double amount) {
        shiftBuckets();
        this.buckets[0] += amount;
    }

    public final synchronized double total() {
        shiftBuckets();
        double result = 0;
        for (int i = 0; i < bucketCount; i++) {
            result += buckets[i];
        }
        return result;
    }

    /**
     * Shift the buckets by the number of minutes elapsed since the last call and zero the new ones;
     * all buckets are cleared if the clock went backwards.
     */
    private void shiftBuckets() {
        int currentMinute = (int) (clock.getCurrentTimeMillis() / 1000 / 60);
        int elapsed = currentMinute - lastMinute;
        // A clock that moved backwards discards all history.
        if (elapsed < 0) {
            for (int i = 0; i < bucketCount; i++) {
                buckets[i] = 0;
            }
        } else if (elapsed != 0) {
            // move elements down
            for (int i = bucketCount - 1; i >= elapsed; i--) {
                buckets[i] = buckets[i - elapsed];
            }

            // reset non-shifted buckets
            for (int i = Math.min(elapsed - 1, bucketCount - 1); i >= 0; i--) {
                buckets[i] = 0;
            }
        }

        lastMinute = currentMinute;
    }
}
