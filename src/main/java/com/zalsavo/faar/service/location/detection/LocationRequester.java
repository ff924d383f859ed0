package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.service.location.sensors.WifiSensor;
import com.zalsavo.faar.service.location.settings.LocationSettings;
import com.zalsavo.faar.service.util.UserContextProperties;

public final class LocationRequester {
    private final WifiSensor wifiSensor;
    private final UserContextProperties properties;
    private final LocationSettings settings;

    public LocationRequester(WifiSensor wifiSensor, UserContextProperties properties, LocationSettings settings) {
        this.wifiSensor = wifiSensor;
        this.properties = properties;
        this.settings = settings;
    }
}
