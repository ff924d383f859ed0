package com.selbero.azimov.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Utility class to send usage tracking to services like Google Analytics
 */
public class Analytics {

    private static final String TAG = Analytics.class.toString();

    public static final String ACTION_AD_SHOW = "Impression";
    public static final String ACTION_AD_CLICK = "Click Through";
    public static final String ACTION_EDIT_TAGS = "Edit Tags Opened";
    public static final String ACTION_RECOMMENDATION = "Recommendation";
    public static final String ACTION_SET_FAVORITE = "Set Favorite";
    public static final String ACTION_SETTINGS = "Settings";
    public static final String ACTION_TRIGGERED = "Triggered";
    public static final String CATEGORY_AD_BANNERS = "Advertising/Banners";
    public static final String CATEGORY_BEACONS = "Beacons";
    public static final String CATEGORY_INTERSTITIAL = "Advertising/Interstitials";
    public static final String LABEL_OPTED_IN = "Opted In";
    public static final String LABEL_OPTED_OUT = "Opted Out";

    /**
     * This flag lives on the instance, so after clearInstance the next getInstance starts out
     * enabled again.
     */
    private boolean mIsDisabled = false;

    private Tracker mTracker;

    private static Analytics instance;

    /**
     * Built lazily on first use. After clearInstance, the next call builds a new tracker and
     * re-reads the tracking ID and the anonymize setting.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private Analytics() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Controller.getContext());
        Context context = Controller.getContext();

        String UACODE;

        // Different Google Analytics tracking ID for development and release builds
        if (Util.isDebugBuild()) {

            UACODE = context.getString(R.string.UA_number);

        } else {

            // Check project API key and fallback to android API key
            UACODE = Settings.getString("INFO_google_analytics_mobile_application_code");
            // An empty or missing mobile code falls back to the general code. If that is missing
            // too, the built-in resource ID is used.
            if (TextUtils.isEmpty(UACODE)) {
                UACODE = Settings.getString("INFO_google_analytics_application_code", context.getString(R.string.UA_number));
            }
        }

        mTracker = analytics.newTracker(UACODE);

        //check if the application is configured to ignore ip addresses in GA
        //CONFIG_google_analytics_anonymize_ip
        boolean anonymize = Settings.getBoolean("CONFIG_google_analytics_anonymize_ip", false);
        mTracker.setAnonymizeIp(anonymize);
    }

    public void disable() {
        mIsDisabled = true;
    }

    public void enable() {
        mIsDisabled = false;
    }

    /**
     * Submits a screen view to Google Analytics
     *
     * @param screenName The screen name
     */
    public void trackScreen(final String screenName) {
        // The disabled check runs on the caller's thread when the call is made. Building and
        // sending the hit runs on a new thread for each call.
        if (!isDisabled()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String name = screenName;
                    // Screen names get a "/<pid>/" prefix unless they already start with "/<pid>".
                    // With pid 42, "Home" becomes "/42/Home", and "/42/Home" is left unchanged.
                    String pid = "/" + Model.getPid();

                    if (!name.startsWith(pid)) {
                        name = pid + "/" + name;
                    }

                    Log.dev(TAG, "Tracking Screen: " + name);

                    Tracker tracker = mTracker;
                    tracker.setScreenName(name);

                    HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();

                    // Track current attendee

                    final Attendee user = AttendeeApi.getInstance().getCurrentAttendee(Controller.getContext());
                    if (user != null) {
                        // Custom dimension slot 1 holds the current attendee's serial. It is only
                        // set when an attendee exists.
                        builder.setCustomDimension(1, user.original_serial());
                    }

                    tracker.send(builder.build());
                }
            };

            new Thread(runnable).start();
        }
    }

    public boolean isDisabled() {
        return mIsDisabled;
    }

    /**
     * Makes the next getInstance call build a fresh instance.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Submits a tracking event to Google Analytics
     *
     * @param appModel A fragment nav object of the fragment that receives the action
     * @param action   The action name - See constants at the top of the class
     * @param label    Optional string helper in case action isn't self explanatory
     */
    public void trackEvent(final Nav appModel, final String action, final String label) {
        // appModel must be non-null. Its path becomes the event category.
        trackEvent(appModel.getPath(), action, label);
    }

    /**
     * Submits a tracking event to Google Analytics
     *
     * @param category The event category
     * @param action   The action name - See constants at the top of the class
     * @param label    Optional string helper in case action isn't self explanatory
     */
    public void trackEvent(final String category, final String action, final String label) {
        if (!isDisabled()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String newCategory = category;
                    String pid = "/" + Model.getPid();

                    // The category is normalised to start with "/<pid>". With pid 42, both
                    // "Beacons" and "/Beacons" become "/42/Beacons".
                    if (!newCategory.startsWith(pid)) {
                        if (!newCategory.startsWith("/")) {
                            newCategory = "/" + newCategory;
                        }

                        newCategory = pid + newCategory;
                    }

                    Log.dev(TAG, "Tracking Event category=" + newCategory + ", action=" + action + ", label=" + label);

                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                            .setCategory(newCategory)
                            .setAction(action)
                            .setLabel(label);

                    // Track current attendee
                    final Attendee user = AttendeeApi.getInstance().getCurrentAttendee(Controller.getContext());
                    if (user != null) {
                        builder.setCustomDimension(1, user.original_serial());
                    }

                    mTracker.send(builder.build());
                }
            };

            new Thread(runnable).start();
        }
    }
}
