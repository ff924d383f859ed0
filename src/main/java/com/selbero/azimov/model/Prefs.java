package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;

/**
 * Preferences of the current event: each pid keeps its own file.
 */
public class Prefs extends AbsPrefs {

    private static Prefs sInstance;

    private final String mPid;

    private Prefs(Context context, String pid) {
        super(context, "azimov_pid_" + pid);
        mPid = pid;
    }

    public static synchronized Prefs getInstance() {
        String pid = Model.getPid();
        if (sInstance == null || !sInstance.mPid.equals(pid)) {
            sInstance = new Prefs(Controller.getContext(), pid);
        }
        return sInstance;
    }
}
