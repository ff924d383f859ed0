package com.zalsavo.faar.service.location;

public interface SettingsStateListener {
    void onSettingsChanged();

    void onStateChanged();
}
