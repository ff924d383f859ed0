/*
 * Turns the time between a start time and a given end time into a localized relative phrase, a
 * count of minutes, hours or days with "ago" or "in", or into a plain timestamp once the span
 * reaches a limit. A Builder collects the allowed intervals, the limit interval, an optional
 * timestamp format and the start time; the package-private constructor copies them and fills
 * defaults. formatTimeSpan picks an interval with getBestInterval, divides the span by that
 * interval's length and looks up a plural string, or else formats the start time.
 */
package com.selbero.azimov.builders;

import android.text.format.DateUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ArrayUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RelativeDateFormatter {

    /**
     * Permissible intervals for relative date spans
     */
    public static enum DateInterval {

        NOW(0, R.plurals.just_now),
        MINUTES(DateUtils.MINUTE_IN_MILLIS, R.plurals.minutes),
        HOURS(DateUtils.HOUR_IN_MILLIS, R.plurals.hours),
        DAYS(DateUtils.DAY_IN_MILLIS, R.plurals.days),
        /**
         * TIMESTAMP is a marker with no length or plural string; getBestInterval skips it and NOW
         * when scanning.
         */
        TIMESTAMP(-1, -1);

        private final long timeInMillis;
        private final int pluralString;

        private DateInterval(long timeInMillis, int pluralString) {
            this.timeInMillis = timeInMillis;
            this.pluralString = pluralString;
        }
    }

    /**
     * Expected in ascending order of length, since getBestInterval stops at the first interval the
     * span does not hold at least twice.
     */
    private DateInterval[] intervals;
    private DateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private DateInterval limitDateInterval;
    /**
     * Start of the span in ms; also the instant printed when the timestamp form is chosen.
     */
    private long startTimeOfSpan = 0;

    public static class Builder {

        private DateInterval[] intervals;
        private DateInterval limitDateInterval;
        private DateFormat timeStampFormat;
        private long startTimeOfSpan;


        public RelativeDateFormatter.Builder setDateIntervals (DateInterval... intervals){
            this.intervals = intervals;
            return this;
        }

        public RelativeDateFormatter.Builder setLimitDateInterval (DateInterval last){
            this.limitDateInterval = last;
            return this;
        }

        public RelativeDateFormatter.Builder setTimeStampFormat (DateFormat formatter){
            this.timeStampFormat = formatter;
            return this;
        }

        public RelativeDateFormatter.Builder setStartTimeOfSpan (long startTimeOfSpan){
            this.startTimeOfSpan = startTimeOfSpan;
            return this;
        }

        public RelativeDateFormatter build() {
            return new RelativeDateFormatter(this);
        }
    }

    /**
     * Null intervals default to all DateInterval values in declaration order, which runs by
     * ascending length with the NOW and TIMESTAMP markers at the ends.
     */
    RelativeDateFormatter(Builder builder) {
        this.intervals = builder.intervals;
        this.limitDateInterval = builder.limitDateInterval;
        // keep the default format when the builder has none
        if (builder.timeStampFormat != null) {
            this.timeStampFormat = builder.timeStampFormat;
        }
        this.startTimeOfSpan = builder.startTimeOfSpan;

        if (intervals == null) {
            intervals = DateInterval.values();
        }
    }

    /**
     * Lets one formatter be reused for different start times.
     */
    public void setStartTimeOfSpan (long startTimeOfSpan){
        this.startTimeOfSpan = startTimeOfSpan;
    }

    public String formatTimeSpan (long endTimeOfSpan) {
        String formattedTimeSpan;
        long timeSpan = endTimeOfSpan - startTimeOfSpan;
        DateInterval bestInterval = getBestInterval(timeSpan);

        if (bestInterval != DateInterval.TIMESTAMP) {
            // Cast to int for the plural lookup; the quotient is a count of minutes, hours or
            // days, truncated toward zero.
            int reducedTimeSpan = (int)getReduceTimeSpan(timeSpan, bestInterval);
            formattedTimeSpan = generateSpan(reducedTimeSpan, bestInterval);
        } else {
            formattedTimeSpan = generateTimeStamp();
        }

        return formattedTimeSpan;
    }

    private String generateTimeStamp() {
        // Formats the start time, not the end time passed to formatTimeSpan.
        return timeStampFormat.format(new Date(startTimeOfSpan));
    }

    private String generateSpan(int reducedTimeSpan, DateInterval bestInterval) {
        // The displayed number is the absolute value while the sign picks the phrasing below, e.g.
        // -3 hours renders as in 3 hours and 3 hours as 3 hours ago.
        String formattedReducedTimeSpan = Controller.getInstance().getResources().
                getQuantityString(bestInterval.pluralString, reducedTimeSpan,
                        reducedTimeSpan < 0 ? -reducedTimeSpan : reducedTimeSpan);

        // NOW takes no prefix or suffix; its reduced span is always 0.
        if (bestInterval != DateInterval.NOW) {
            if (reducedTimeSpan < 0) {
                formattedReducedTimeSpan = Controller.getInstance().getString(R.string.in) +  " " +
                        formattedReducedTimeSpan;
            } else {
                formattedReducedTimeSpan += " " + Controller.getInstance().getString(R.string.ago);
            }
        }

        return formattedReducedTimeSpan;
    }

    private long getReduceTimeSpan(long timeSpan, DateInterval interval) {
        long reducedTimeSpan = -1;
        if (interval == null) {
            return reducedTimeSpan;
        }

        if (interval == DateInterval.NOW) {
            return 0;
        } else {
            // Integer division, so 90 minutes in HOURS gives 1.
            reducedTimeSpan = timeSpan / interval.timeInMillis;
        }

        return reducedTimeSpan;
    }

    private DateInterval getBestInterval(final long timeSpan) {
        long absoluteTimeSpan = timeSpan;
        if (timeSpan < 0) {
            absoluteTimeSpan = -timeSpan;
        }

        DateInterval bestInterval = DateInterval.NOW;

        // limitDateInterval is read without a null check, so the builder must set it; spans at or
        // beyond its length in either direction give the timestamp, e.g. with DAYS as limit,
        // 86400000 ms or more.
        if (absoluteTimeSpan >= limitDateInterval.timeInMillis) {
            bestInterval = DateInterval.TIMESTAMP;
        } else {
            DateInterval[] intervals;
            if (absoluteTimeSpan > 0) {
                intervals = this.intervals;
            } else {
                // A zero span is scanned in reverse; every ratio is then 0, so the first real
                // interval ends the scan and NOW is returned.
                intervals = ArrayUtil.reverse(this.intervals);
            }

            for (DateInterval interval: intervals) {
                if (interval == DateInterval.NOW || interval == DateInterval.TIMESTAMP) {
                    continue;
                }

                // The division is on longs before widening to float, so the ratio is whole and
                // exceeding 1 needs at least two full units; a 90 second span gives a MINUTES
                // ratio of 1 and returns NOW.
                float timeSpanInInterval = absoluteTimeSpan / interval.timeInMillis;

                // Keeps the largest interval the span holds at least twice: with the default order
                // and a 3 hour span, MINUTES gives 180 and HOURS gives 3, both kept, then DAYS
                // gives 0 and HOURS is returned.
                if (timeSpanInInterval > 1) {
                    bestInterval = interval;
                } else {
                    return bestInterval;
                }
            }
        }

        // Reached when every scanned interval is held at least twice, returning the last one, or
        // when the list holds only markers.
        return bestInterval;
    }

}
