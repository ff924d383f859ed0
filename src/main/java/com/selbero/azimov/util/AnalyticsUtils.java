/*
 * Wraps the legacy GoogleAnalyticsTracker for event and page-view tracking, plus an on/off switch
 * kept in the default shared preferences. getInstance hands out one shared object built with a
 * null context, and that object overrides trackEvent and trackPageView to do nothing, so calls
 * made through it send no hits. An instance built with a context picks a tracking code, starts the
 * tracker, and registers device custom variables only on the first run of the install. Its sends
 * run on AsyncTask background threads, and tracker failures are logged instead of thrown.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;

import java.util.concurrent.RejectedExecutionException;

/**
 * Utility class to send usage tracking to Google Analytics
 */
@Deprecated
public class AnalyticsUtils {
    private static final String TAG = "com.selbero.azimov.util.AnalyticsUtils";
    private static final String TRACK_EVENT = "GA TRACKING EVENT";
    private static final String TRACK_PAGE = "GA TRACKING PAGE";
    private static final String FIRST_RUN_KEY = "firstRun";
    /**
     * Scope value passed to setCustomVar for the device variables registered on first run.
     */
    private static final int VISITOR_SCOPE = 1;

    /***
     * Event categories and action names for trackEvent.
     */
    public static String EVENT_CATEGORY_ERRORS = "Errors";
    public static String EVENT_CATEGORY_HARDWARE = "Hardware";
    public static final String ANALYTICS_CREATE_NEW = "Create new";
    public static final String ANALYTICS_SCAN_ATTENDEE = "Scan attendee";
    public static final String ANALYTICS_SCAN_BADGE = "Scan badge";
    public static final String ANALYTICS_ATTENDEE_BY_CODE = "Attendee by code";
    public static final String ANALYTICS_SYNC_ATTENDEE = "Sync Attendees";
    public static final String ANALYTICS_SYNC_FAV = "Sync Favorites";
    public static final String ANALYTICS_ATTENDEE_DELETED = "Attendee deleted";
    public static final String ANALYTICS_LOG_IN_FAV = "Login Favorite Sync";
    public static final String ANALYTICS_LOG_OUT_ATTENDEE = "Logout Attendee Sync";
    public static final String ANALYTICS_LOG_OUT_FAV = "Logout Favorite Sync";
    public static final String ANALYTICS_SEARCH = "Search";
    public static final String ANALYTICS_SEND_FEEDBACK = "Send Feedback";
    public static final String ANALYTICS_QR_SCANNER = "QR Scanner";
    public static final String ANALYTICS_LEADS_LIST = "Lead List";
    public static final String ANALYTICS_SHARE_PIN = "Share Pin";
    public static final String ANALYTICS_EXPORT_NOTES = "Export Notes";
    public static final String ANALYTICS_SHARE = "Share";
    public static final String ANALYTICS_CLICK = "Clicked";
    public static final String ANALYTICS_ERROR = "ERROR";
    public static final String ANALYTICS_DOC = "Open Doc";
    public static final String ANALYTICS_GET_TICKET = "Get Ticket";
    public static final String ANALYTICS_WATCH_VIDEO = "Watch Video";
    public static final String ANALYTICS_LISTEN_AUDIO = "Listen Audio";
    public static final String ANALYTICS_QUCIK_PLAY_VIDEO = "Quickplay Video";
    public static final String ANALYTICS_QUCIK_PLAY_AUDIO = "Quickplay Audio";
    public static final String ANALYTICS_CHECK_IN = "Check In";
    public static final String ANALYTICS_SET_FAVORITE = "Set Favourite";
    public static final String ANALYTICS_UNSET_FAVORITE = "Unset Favourite";
    public static final String ANALYTICS_BEACON_TRIGGERED = "Beacon Alert Shown";


    GoogleAnalyticsTracker mTracker;
    /**
     * Only clearAnalyticsInstance writes this field, setting it to null, and getInstance does not
     * read it.
     */
    private static AnalyticsUtils sInstance;
    public static AnalyticsUtils getInstance() {
        // Returns the shared no-op object rather than sInstance.
        return sEmptyAnalyticsUtils;
    }

    public static void clearAnalyticsInstance() {
        sInstance = null;
    }


    /**
     * Cached switch state shared across the process; mEnabledChecked is set to true only by
     * enableAnalytics and disableAnalytics.
     */
    private static boolean mEnabled;
    private static boolean mEnabledChecked;

    public static boolean isAnalyticsEnabled(Context context) {
        if (context == null) {
            return false;
        }

        // Until enable or disable has been called, mEnabledChecked stays false, so every call
        // rereads the preference. A missing value counts as enabled.
        if (!mEnabledChecked) {
            // The preference key is TAG, the fully qualified class name string.
            mEnabled = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext())
                    .getBoolean(TAG, true);
        }

        return mEnabled;
    }

    /**
     * Saves true with apply, which writes asynchronously. The cache is updated even when context
     * is null, so the stored and in-memory states can differ until a later call that has a
     * context.
     */
    public static void enableAnalytics(final Context context) {
        if (context != null) {
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            preferences.edit().putBoolean(TAG, true).apply();

        }

        mEnabled = true;
        mEnabledChecked = true;
    }

    /**
     * Same as enableAnalytics, but stores false.
     */
    public static void disableAnalytics(final Context context) {
        if (context != null) {
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());

            preferences.edit().putBoolean(TAG, false).apply();
        }

        mEnabled = false;
        mEnabledChecked = true;
    }

    /**
     * Built with a null context, so the constructor skips all setup and mTracker stays null. The
     * two overrides keep tracking calls on this object from ever reaching it.
     */
    private static AnalyticsUtils sEmptyAnalyticsUtils = new AnalyticsUtils(null) {

        public void trackEvent(String category, String action, String label, int value) {
        }

        public void trackPageView(String path) {
        }
    };

    private Context mApplicationContext;

    private AnalyticsUtils(Context context) {
        // Only track when there is a context. This is a convenience
        // so calling code doesn't need "if (context = null)"
        if (context != null) {
            // Keeping the application context rather than the caller's means an Activity passed in
            // is not held.
            mApplicationContext = context.getApplicationContext();
            mTracker = GoogleAnalyticsTracker.getInstance();
            String analyticsCode = null;

            // Debug builds always use the resource code. Release builds prefer the setting and
            // fall back to the same resource when it is absent.
            if (Util.isDebugBuild()) {
                analyticsCode = context.getString(R.string.UA_number);
            } else {
                analyticsCode = Settings.getString("INFO_google_analytics_application_code",
                        context.getString(R.string.UA_number));
            }

            /** GA dispatch every 5 mins */
            mTracker.start(analyticsCode, 300, mApplicationContext);
            //check if the application is configured to ignore ip addresses in GA
            //CONFIG_google_analytics_anonymize_ip
            boolean anonymize = Settings.getBoolean("CONFIG_google_analytics_anonymize_ip", false);
            mTracker.setAnonymizeIp(anonymize);

            android.util.Log.d(TAG, "Initializing Analytics");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);

            // A missing key counts as first run.
            boolean firstRun = prefs.getBoolean(FIRST_RUN_KEY, true);
            // Only setup custom vars on first run
            if (firstRun) {

                android.util.Log.d(TAG, "Analytics firstRun");

                // Custom variable slots 1 to 4 carry the device model, device name, SDK level and
                // release string, each with visitor scope.
                mTracker.setCustomVar(1, "Build.MODEL", Build.MODEL, VISITOR_SCOPE);
                mTracker.setCustomVar(2, "Build.DEVICE", Build.DEVICE, VISITOR_SCOPE);
                mTracker.setCustomVar(3, "Build.VERSION.SDK_INT", Integer.toString(Build.VERSION.SDK_INT), VISITOR_SCOPE);
                mTracker.setCustomVar(4, "Build.VERSION.RELEASE", Build.VERSION.RELEASE, VISITOR_SCOPE);

                //Track pageview to initialize
                mTracker.trackPageView("/" + getClass().getSimpleName());

                // commit writes synchronously, so an instance created right afterwards reads
                // firstRun as false and does not register the variables again.
                prefs.edit().putBoolean(FIRST_RUN_KEY, false).commit();
            }
        }
    }

    /***
     * Sends custom tracking event to GA.
     */
    public void trackEvent(final String category, final String action, final String label, final int value) {
        // A null or empty category drops the event without logging or sending it.
        if (!TextUtils.isEmpty(category)) {
            android.util.Log.d(TAG, TRACK_EVENT + ": " + category + " : " + action + " : " + label + " : " + value);
            try {
                // The anonymous AsyncTask captures the final parameters, and doInBackground sends
                // them off the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... param) {
                        try {
                            // Exceptions from the tracker are caught here, so they are logged as
                            // warnings instead of ending the background task.
                            mTracker.trackEvent(category, action, label, value);
                        } catch (Exception e) {
                            android.util.Log.w(TAG, "Analytics trackEvent error: " + category + " / " + action + " / " + label + " / " + value, e);
                        }

                        return null;
                    }
                }.execute();
            } catch (RejectedExecutionException ex) {
                // execute throws RejectedExecutionException when the AsyncTask executor cannot
                // accept more work; the event is then only logged.
                Log.e(TAG, "trackEvent", ex);
            }

        }
    }

    /***
     * Sends custom screen tracking to GA.
     *
     * @param path String name of the activity.
     */
    public void trackPageView(final String path) {
        android.util.Log.d(TAG, TRACK_PAGE + ": " + path);
        // The path goes to the tracker exactly as given, with no empty check.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                try {
                    mTracker.trackPageView(path);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "Analytics trackPageView error: " + path, e);
                }

                return null;
            }
        }.execute();
    }
}
