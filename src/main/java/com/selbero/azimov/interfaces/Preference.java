package com.selbero.azimov.interfaces;

/**
 * A store of typed key/value preferences (Prefs, PrefsGlobal, PrefsCache and the per-pid Sync preferences).
 */
public interface Preference {

    boolean contains(String key);

    void remove(String key);

    String get(String key, String defaultValue);

    boolean get(String key, boolean defaultValue);

    int get(String key, int defaultValue);

    long get(String key, long defaultValue);

    float get(String key, float defaultValue);

    double get(String key, double defaultValue);

    void put(String key, String value);

    void put(String key, boolean value);

    void put(String key, int value);

    void put(String key, long value);

    void put(String key, float value);

    void put(String key, double value);
}
