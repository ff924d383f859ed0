package com.zalsavo.faar.service.location.sensors;

import com.zalsavo.faar.service.location.LocationListener;
import com.zalsavo.faar.service.location.sensors.impl.SensorBus;

public interface PrimarySensor extends SensorBus.Listener, LocationListener {
}
