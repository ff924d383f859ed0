package com.selbero.azimov.util;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.TimeFilter;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Helper class for schedule calendar.
 * */
public class CalendarFromTo {
    private static final String TAG = "CalendarFromTo";

    private Context context;
    private boolean isValid;
    private Calendar fromCal;
    private Calendar toCal;
    private long selectedStartOfDay;
    private TimeZone utcTimeZone;
    /** Disabling filters */
    private boolean mDisableFilters;

    {
        // All calendars use UTC, so the slider hours below are UTC hours.
        utcTimeZone = TimeZone.getTimeZone("UTC");
    }

    public CalendarFromTo(Context context, Boolean disableFilters) {
        this.context = context;
        // disableFilters is unboxed here, so it must not be null.
        mDisableFilters = disableFilters;
    }

    public boolean isValid() {
        return isValid;
    }

    public Calendar getFromCal() {
        return fromCal;
    }

    public Calendar getToCal() {
        return toCal;
    }

    /**
     * Sets the selected day used by {@link #invoke()}. Values of 0 or less are ignored.
     * 
     * @param selectedStartOfDay Day with millisecond precision.
     */
    public CalendarFromTo setDay(long selectedStartOfDay) {
        if (selectedStartOfDay > 0) {
            this.selectedStartOfDay = selectedStartOfDay;
        }

        return this;
    }

    /**
     * Calculates the from and to dates for the selected day.
     * Without the time slider the range spans one full day.
     * With the time slider the range follows the selected start and end hours.
     */
    public CalendarFromTo invoke() {
        fromCal = Calendar.getInstance(utcTimeZone);

        // fromCal is replaced before this check, but toCal keeps its previous value when the
        // result is invalid.
        if (selectedStartOfDay <= 0) {
            Log.e(TAG, "can't update schedule because no day is selected");

            isValid = false;

            return this;
        }

        fromCal.setTimeInMillis(selectedStartOfDay);

        boolean useTimeSlider = Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false);
        
        if (mDisableFilters == true) {
            useTimeSlider = false;
        }

        if (useTimeSlider) {
            toCal = Calendar.getInstance(utcTimeZone);
            toCal.setTimeInMillis(selectedStartOfDay);

            int timeStart = TimeFilter.getStartTime(context);
            int timeEnd = TimeFilter.getEndTime(context);

            // Only the hour is replaced; minutes and seconds come from selectedStartOfDay. toCal's
            // minute is forced to 59 so the end hour is included.
            fromCal.set(Calendar.HOUR_OF_DAY, timeStart);
            toCal.set(Calendar.HOUR_OF_DAY, timeEnd);
            toCal.set(Calendar.MINUTE, 59);

            // Start hours below the midnight_hour resource belong to the next calendar day, so
            // both ends move forward. For example, 1 to 3 becomes the next day's 01:00 to 03:59.
            if (timeStart < context.getResources().getInteger(R.integer.midnight_hour)) {
                //selected time starts after midnight so both dates shift to the next day
                fromCal.add(Calendar.DAY_OF_MONTH, 1);
                toCal.add(Calendar.DAY_OF_MONTH, 1);
            } else if (timeEnd < timeStart) {
                //end is at midnight or after so we have to add 1 day
                toCal.add(Calendar.DAY_OF_MONTH, 1);
            }

        } else {
            // fromCal is cloned so that adding the day does not move it. The range is exactly 24
            // hours from selectedStartOfDay.
            toCal = (Calendar) fromCal.clone();
            toCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        isValid = true;

        return this;
    }
}
