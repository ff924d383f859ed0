package com.zalsavo.faar.service.location.sensors;

import com.zalsavo.faar.service.location.LocationListener;

public interface LocationSource {
    void addListener(LocationListener listener);
}
