package com.zalsavo.faar.service.location.sensors;

import com.zalsavo.faar.service.location.LocationFix;

public interface MotionListener {
    void addLocation(LocationFix location);
}
