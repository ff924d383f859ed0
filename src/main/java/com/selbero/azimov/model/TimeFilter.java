/*
 * Stores a user-chosen start hour and end hour in app preferences and derives their defaults from
 * the midnight_hour integer resource. Without stored values, the start is that hour and the end is
 * the hour before it, so with midnight_hour 5 the range runs from 5 to 4. hasPreferedTime reports
 * whether either stored hour differs from its default.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.R;

/**
 * Allow to filter the time based on a set of user preferences
 */
public class TimeFilter {
    public static final String PREF_NAME_START_TIME =
            "com.selbero.azimov.model.TimeFilter.PREF_NAME_START_TIME";
    public static final String PREF_NAME_END_TIME =
            "com.selbero.azimov.model.TimeFilter.PREF_NAME_END_TIME";

    public static int offset(Context context) {
        return context.getResources().getInteger(R.integer.midnight_hour);
    }

    public static void setStartTime(Context context, int hour) {
        Prefs.getInstance().put(PREF_NAME_START_TIME, hour);
    }

    public static void setEndTime(Context context, int hour) {
        Prefs.getInstance().put(PREF_NAME_END_TIME, hour);
    }

    public static int getStartTime(Context context) {
        return Prefs.getInstance().get(PREF_NAME_START_TIME, getDefaultStartTime(context));
    }

    public static int getEndTime(Context context) {
        return Prefs.getInstance().get(PREF_NAME_END_TIME, getDefaultEndTime(context));
    }

    public static int getDefaultEndTime(Context context) {
        // Adding 23 before the modulo wraps to the previous hour: an offset of 0 gives 23, and 5
        // gives 4.
        return (offset(context) + 23) % 24;
    }

    public static int getDefaultStartTime(Context context) {
        return offset(context);
    }

    public static boolean hasPreferedTime(Context context) {
        return getStartTime(context) != getDefaultStartTime(context) ||
                getEndTime(context) != getDefaultEndTime(context);
    }
}
