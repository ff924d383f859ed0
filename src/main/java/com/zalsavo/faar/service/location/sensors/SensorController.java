package com.zalsavo.faar.service.location.sensors;

/**
 * Drives the sensor that reports motion and locations to a monitor.
 */
public interface SensorController {
    void addListener(MotionListener listener);

    void cancel();

    /**
     * Check the sensor again at the deadline (ms).
     */
    void schedule(long deadline);

    void resume();

    void pause();
}
