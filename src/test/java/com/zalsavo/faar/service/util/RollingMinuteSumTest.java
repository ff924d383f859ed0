package com.zalsavo.faar.service.util;

import static org.junit.Assert.assertEquals;

import com.ralrelix.android.util.TimeSource;

import java.util.TimeZone;

import org.junit.Test;

public class RollingMinuteSumTest {
    private long now;

    @Test
    public void sumsTheLastHourOnly() {
        RollingMinuteSum sum = new RollingMinuteSum(new TimeSource() {
            public long getCurrentTimeMillis() {
                return now;
            }

            public TimeZone getTimeZone() {
                return TimeZone.getDefault();
            }
        });
        sum.add(1);
        now = 30 * 60000L;
        sum.add(2);
        now = 59 * 60000L;
        assertEquals(3, sum.total(), 0);
        now = 60 * 60000L;
        assertEquals(2, sum.total(), 0);
        now = 10 * 60000L; // clock went back: everything is dropped
        assertEquals(0, sum.total(), 0);
        sum.add(4);
        now = 200 * 60000L;
        assertEquals(0, sum.total(), 0);
    }
}
