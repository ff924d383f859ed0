package com.zalsavo.faar.service.location;

public enum MonitorType {
    LOCATION
}
