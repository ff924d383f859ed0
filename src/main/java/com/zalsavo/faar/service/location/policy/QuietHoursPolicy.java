package com.zalsavo.faar.service.location.policy;

import com.ralrelix.android.util.TimeSource;
import com.zalsavo.faar.service.location.LocationPolicy;
import com.zalsavo.faar.service.location.LocationMonitorControl;
import com.zalsavo.faar.service.location.PlaceEvent;
import com.zalsavo.faar.service.location.event.LocationEvent;
import com.zalsavo.faar.service.location.sensors.MotionDetector;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * An implementation of the <code>LocationPolicy</code> that implements quiet hours (10PM to 6AM): while the device
 * is not moving, the interval between location updates is scaled up.
 */
public final class QuietHoursPolicy implements LocationPolicy {

    /**
     * Must be set through setDelegate before applyQuietHours runs during quiet hours.
     */
    private LocationMonitorControl delegate;
    private final MotionDetector motionSensor;
    private final TimeSource clock;

    /**
     * @param clock TimeSource for getting the current time and time zone information. Must not be null.
     */
    public QuietHoursPolicy(TimeSource clock, MotionDetector motionSensor) {
        this.clock = clock;
        this.motionSensor = motionSensor;
    }

    @Override
    public final boolean accepts(LocationEvent event, List<PlaceEvent> list) {
        // Quiet hours policy never modifies the accepted status of a location
        return true;
    }

    @Override
    public final void applyQuietHours(LocationEvent event) {

        boolean quietHours = false;

        // A moving device never gets its interval scaled, whatever the time.
        if (!motionSensor.isMoving()) {
            Calendar calendar = new GregorianCalendar(clock.getTimeZone());
            calendar.setTimeInMillis(clock.getCurrentTimeMillis());
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            // Hours are read in the clock's time zone: 22:00 to 05:59 is quiet, so 23 and 5
            // qualify while 6 does not.
            quietHours = (hours >= 22) || (hours < 6);
        }

        if (quietHours) {
            // Scale the interval between updates by 1.5.
            delegate.scaleInterval(1.5);
        }
    }

    public final void setDelegate(LocationMonitorControl delegate) {
        this.delegate = delegate;
    }
}
