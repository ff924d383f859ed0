/*
 * Answers app configuration questions from named resources and saved preferences. The environment
 * check decides, in this order: a unit-test override, then the product's test-single mode, then
 * the is_live_api resource. Both domain getters choose between a staging domain and a live domain
 * by that single check. The configuration getters turn missing preference values into empty
 * strings, so callers never see null.
 */
package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.model.Reflect;

/**
 * App configuration
 *
 */
public final class ConfigReader {

    @Nullable
    private static String readString(Context context, String res) {
        return Reflect.getResourceString(res);
    }

    @Nullable
    public static String getBranch(Context context) {
        return readString(context, "branch");
    }

    /**
     * If true we support multiple databases.
     */
    public static boolean isMultiDb(Context context) {
        return Reflect.getResourceBoolean(context, "is_multi_db", false);
    }

    private static Boolean sUnitTestForceStaging;

    /**
     * Staging wins in test-single mode. Otherwise the result is the inverse of is_live_api, read
     * with false as the fallback argument. So when that resource is not set to true, the app uses
     * staging.
     */
    public static boolean isStagingScheduleDBDomain(Context context) {
        if (sUnitTestForceStaging != null) {
            return sUnitTestForceStaging;
        }

        if (Product.getInstance().isTestSingle()) {
            return true;
        }

        return !Reflect.getResourceBoolean(context, "is_live_api", false);
    }

    @NonNull
    public static String getEventbaseApiDomain(Context context) {
        return (isStagingScheduleDBDomain(context)) ? "https://staging-api.example/" : "https://api.example/";
    }

    @NonNull
    public static String getEventbaseScheduleDbDomain(Context context) {
        return (isStagingScheduleDBDomain(context))
            ? "https://staging-api.example/"
            : "https://api.example/";
    }

    @Nullable
    public static String getCid(Context context) {
        return readString(context, "cid");
    }

    @Nullable
    public static String getDefaultPid(Context context) {
        return readString(context, "pid");
    }

    @NonNull
    public static String redmineProjectId(Context context) {
        // A null or empty resource falls back to the fixed id "30".
        String res = Reflect.getResourceString("redmine_project_id");
        return (res == null || res.length() == 0) ? "30" : res;
    }

    @NonNull
    public static String getDefaultedConfiguration() {
        String config = Prefs.sharedInstance().getDebugConfiguration();
        return config == null ? "" : config;
    }

    @NonNull
    public static String getDefaultedPreviousConfiguration() {
        String config = Prefs.sharedInstance().getPreviousConfiguration();
        return config == null ? "" : config;
    }

    @NonNull
    public static String getSelectedConfiguration() {
        // Returns the debug configuration only while debug mode is on; otherwise it returns "".
        String config = Prefs.sharedInstance().getDebugMode() ? Prefs.sharedInstance().getDebugConfiguration() : null;
        return config == null? "" : config;
    }

    @Nullable
    public static String[] getConfigurations() {
        return null;
    }

    @Nullable
    public static String getConfigurationsString(Context context, String property) {
        return readString(context, property);
    }

    /**
     * Used when running unit tests to override the actual environment.
     * @param forceStaging If true always staging. If false never staging.
     *                     If null, the environment decides.
     */
    public static void setUnitTestForceStaging(Boolean forceStaging) {
        // The value is static and persists across calls, so tests should pass null afterwards to
        // give control back to the environment.
        sUnitTestForceStaging = forceStaging;
    }
}
