package com.ralrelix.internal.settings;

public interface SettingChangeListener {
    void onSettingChanged(String key, Object value);
}
