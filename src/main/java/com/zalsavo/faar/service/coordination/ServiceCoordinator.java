package com.zalsavo.faar.service.coordination;

/**
 * Coordinates the monitors running inside the location service.
 */
public interface ServiceCoordinator {
    void register(Runnable monitor);
}
