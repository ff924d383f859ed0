/*
 * Controls a location monitor beyond Runnable: changing its interval, reporting motion and waking
 * it up.
 */
package com.zalsavo.faar.service.location;

public interface LocationMonitorControl
    extends Runnable
{

    void scaleInterval(double factor);

    void updateInterval(long interval);

    void onMotionDetected();

    void wakeUp();
}
