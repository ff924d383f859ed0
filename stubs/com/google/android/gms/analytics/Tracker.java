// Stand-in for Google Analytics of Google Play services (com.google.android.gms.analytics), which Maven Central does not serve: hits are logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the tracking id, anonymize-IP flag and screen name, and adds them to every hit it sends.
 * Sending writes the hit to the log.
 */
public class Tracker {

    private static final String TAG = Tracker.class.getSimpleName();

    private final Map<String, String> mParams = new HashMap<String, String>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public synchronized void setAnonymizeIp(boolean anonymize) {
        mParams.put("&aip", anonymize ? "1" : "0");
    }

    public synchronized void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mParams);
        hit.putAll(params);
        Log.v(TAG, "hit: " + hit);
    }
}
