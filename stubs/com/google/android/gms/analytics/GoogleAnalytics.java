// Stand-in for Google Analytics of Google Play services (com.google.android.gms.analytics), which Maven Central does not serve: hits are logged, not sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point of the analytics service; makes trackers.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
