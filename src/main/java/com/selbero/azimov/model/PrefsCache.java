package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;
import com.selbero.azimov.listeners.BooleanRunnable;

/**
 * Values computed from the event database, kept until a database is opened (then clearPrefsCache()).
 */
public class PrefsCache extends AbsPrefs {

    private static PrefsCache sInstance;

    public interface IntRunnable {
        int run();
    }

    private PrefsCache(Context context) {
        super(context, "azimov_cache");
    }

    public static PrefsCache getInstance() {
        return getInstance(Controller.getContext());
    }

    public static synchronized PrefsCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefsCache(context);
        }
        return sInstance;
    }

    public void clearPrefsCache() {
        getSharedPrefs().edit().clear().apply();
    }

    /**
     * Cached int: computed by the runnable the first time.
     */
    public static int getInt(String key, IntRunnable runnable) {
        PrefsCache cache = getInstance();
        if (cache.contains(key)) {
            return cache.get(key, 0);
        }
        int value = runnable.run();
        cache.put(key, value);
        return value;
    }

    /**
     * Cached boolean: computed by the runnable the first time.
     */
    public static boolean getBoolean(Context context, String key, BooleanRunnable runnable) {
        PrefsCache cache = getInstance(context);
        if (cache.contains(key)) {
            return cache.get(key, false);
        }
        boolean value = runnable.run();
        cache.put(key, value);
        return value;
    }
}
