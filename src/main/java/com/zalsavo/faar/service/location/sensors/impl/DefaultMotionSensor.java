package com.zalsavo.faar.service.location.sensors.impl;

public final class DefaultMotionSensor {
    public DefaultMotionSensor() {
    }
}
