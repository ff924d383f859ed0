package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;

/**
 * Application-wide preferences, shared by every event (current pid, login, cached catalogues...).
 */
public class PrefsGlobal extends AbsPrefs {

    private static PrefsGlobal sInstance;

    private PrefsGlobal(Context context) {
        // the app's default shared preferences, where AlarmSetter records a fresh boot
        super(context, context.getPackageName() + "_preferences");
    }

    public static synchronized PrefsGlobal getInstance() {
        if (sInstance == null) {
            sInstance = new PrefsGlobal(Controller.getContext());
        }
        return sInstance;
    }
}
