package com.zalsavo.faar.service.location;

public interface LocationListener {
    void setLastLocation(LocationFix location);
}
