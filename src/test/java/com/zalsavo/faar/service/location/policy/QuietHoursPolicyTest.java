package com.zalsavo.faar.service.location.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrelix.android.util.TimeSource;
import com.zalsavo.faar.service.location.LocationMonitorControl;

import java.util.TimeZone;

import org.junit.Test;

public class QuietHoursPolicyTest {
    private double scaledBy;

    private void apply(final int hour, boolean moving) {
        scaledBy = 0;
        QuietHoursPolicy policy = new QuietHoursPolicy(new TimeSource() {
            public long getCurrentTimeMillis() {
                return hour * 3600000L;
            }

            public TimeZone getTimeZone() {
                return TimeZone.getTimeZone("UTC");
            }
        }, () -> moving);
        policy.setDelegate(new LocationMonitorControl() {
            public void scaleInterval(double factor) {
                scaledBy = factor;
            }

            public void updateInterval(long interval) {
            }

            public void onMotionDetected() {
            }

            public void wakeUp() {
            }

            public void run() {
            }
        });
        assertTrue(policy.accepts(null, null));
        policy.applyQuietHours(null);
    }

    @Test
    public void stretchesTheIntervalAtNightWhileStill() {
        apply(22, false);
        assertEquals(1.5, scaledBy, 0);
        apply(5, false);
        assertEquals(1.5, scaledBy, 0);
        apply(6, false);
        assertEquals(0, scaledBy, 0);
        apply(23, true);
        assertEquals(0, scaledBy, 0);
    }
}
