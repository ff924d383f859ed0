/*
 * Adapts the static BeaconService calls to the IBeaconService interface so callers can hold an
 * instance; each method forwards directly, with no state or logic of its own.
 */
package com.selbero.azimov.beacons;

import com.selbero.azimov.interfaces.IBeaconService;

public class GimbalProxyBeaconService implements IBeaconService {

    @Override
    public boolean isFeatureEnabled() {
        return BeaconService.isFeatureEnabled();
    }

    @Override
    public void enable() {
        BeaconService.enable();
    }

    @Override
    public void start() {
        BeaconService.start();
    }

    @Override
    public void disable() {
        BeaconService.disable();
    }

    @Override
    public boolean isUserEnabled() {
        return BeaconService.isUserEnabled();
    }

}
