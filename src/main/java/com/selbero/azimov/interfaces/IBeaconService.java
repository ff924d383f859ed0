package com.selbero.azimov.interfaces;

/**
 * A beacon service of the product.
 */
public interface IBeaconService {

    boolean isFeatureEnabled();

    void enable();

    void start();

    void disable();

    boolean isUserEnabled();
}
