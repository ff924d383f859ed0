package com.zalsavo.faar.service.location.sensors;

import android.net.wifi.WifiManager;

public final class WifiSensor {
    private final WifiManager wifiManager;

    public WifiSensor(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }
}
