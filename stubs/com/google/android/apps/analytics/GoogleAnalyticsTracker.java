// Stand-in for the old Google Analytics SDK for Android (com.google.android.apps.analytics), which Maven Central does not serve: page views and events are logged, not sent.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Tracker of page views and events for one account; custom variables go with every hit. Hits are written to the log.
 */
public class GoogleAnalyticsTracker {

    private static final String TAG = GoogleAnalyticsTracker.class.getSimpleName();

    private static GoogleAnalyticsTracker sInstance;

    private final String[] mCustomVars = new String[5];
    private String mAccountId;
    private boolean mAnonymizeIp;

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public synchronized void start(String accountId, int dispatchPeriod, Context context) {
        mAccountId = accountId;
    }

    public synchronized void setAnonymizeIp(boolean anonymizeIp) {
        mAnonymizeIp = anonymizeIp;
    }

    /**
     * Sets custom variable 1..5; false when the index is out of range.
     */
    public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
        if (index < 1 || index > mCustomVars.length) {
            return false;
        }
        mCustomVars[index - 1] = name + "=" + value + " (scope " + scope + ")";
        return true;
    }

    public synchronized void trackPageView(String pageUrl) {
        log("pageview " + pageUrl);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        log("event " + category + " / " + action + " / " + label + " / " + value);
    }

    private void log(String hit) {
        Log.v(TAG, mAccountId + (mAnonymizeIp ? " (anonymized)" : "") + ": " + hit
                + " vars=" + java.util.Arrays.toString(mCustomVars));
    }
}
