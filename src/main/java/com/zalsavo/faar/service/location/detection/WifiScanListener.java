package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.service.location.sensors.impl.WifiScannerImpl;

public final class WifiScanListener {
    private final WifiScannerImpl wifiScanner;

    public WifiScanListener(WifiScannerImpl wifiScanner) {
        this.wifiScanner = wifiScanner;
    }
}
