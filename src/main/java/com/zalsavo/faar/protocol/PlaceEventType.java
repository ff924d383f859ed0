package com.zalsavo.faar.protocol;

public enum PlaceEventType {
    ARRIVAL,
    DEPARTURE
}
