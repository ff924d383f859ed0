package com.ralrelix.internal.settings;

public interface SettingsStore {
    /**
     * Notify the listener when the setting under the key changes.
     */
    void addListener(SettingChangeListener listener, String key);

    boolean isGeofenceAllowed();
}
