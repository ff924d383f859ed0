/*
 * Keeps an application Context in a static field so code without one can look up strings;
 * initialize must run before s or fmt, which otherwise throw NullPointerException.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.support.annotation.StringRes;

/**
 * Extremely simple static access to localized resources.
 */
public final class Rx {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context;
    }

    public static String s(@StringRes int resId) {
        return sContext.getString(resId);
    }

    public static String fmt(@StringRes int resId, Object... args) {
        return String.format(s(resId), args);
    }

}
