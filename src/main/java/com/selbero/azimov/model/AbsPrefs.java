package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.interfaces.Preference;

/**
 * Preference store over one SharedPreferences file; Prefs, PrefsGlobal and PrefsCache differ by file.
 */
public abstract class AbsPrefs implements Preference {

    private final SharedPreferences mPrefs;

    protected AbsPrefs(Context context, String name) {
        mPrefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPrefs() {
        return mPrefs;
    }

    @Override
    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    @Override
    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    @Override
    public String get(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    @Override
    public boolean get(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    @Override
    public int get(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    @Override
    public long get(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    @Override
    public float get(String key, float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    @Override
    public double get(String key, double defaultValue) {
        return mPrefs.contains(key) ? Double.longBitsToDouble(mPrefs.getLong(key, 0)) : defaultValue;
    }

    @Override
    public void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    @Override
    public void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public void put(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    @Override
    public void put(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    @Override
    public void put(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    @Override
    public void put(String key, double value) {
        mPrefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }
}
