package com.zalsavo.faar.service.location.sensors.impl;

import android.net.wifi.WifiManager;

public final class WifiScannerImpl {
    private final WifiManager wifiManager;

    public WifiScannerImpl(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }
}
