package com.selbero.azimov.multievent;

import android.content.Context;

/**
 * Tells whether the app shows the multi-event picker (no event opened) or an event.
 * While in the picker, the theme and settings of the last event must not be used.
 */
public class MultiEventMode {

    private static volatile boolean sMultieventMode = false;

    /**
     * Called by the picker activities when they are created
     */
    public static void enterMultieventMode(Context context) {
        sMultieventMode = true;
    }

    /**
     * Called when an event is opened from the picker
     */
    public static void exitMultieventMode(Context context) {
        sMultieventMode = false;
    }

    public static boolean isMultieventMode() {
        return sMultieventMode;
    }
}
