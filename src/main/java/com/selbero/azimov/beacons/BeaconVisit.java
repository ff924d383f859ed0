/*
 * Holds one beacon or place event: an identifier, an optional dwell time and signal strength, and
 * the event time, all set only by the constructor and read through getters with no setters.
 */
package com.selbero.azimov.beacons;

/**
 * This class contains information related to the dwell time,
 * it's RSSI value and the beacon ID.
 */
public class BeaconVisit {

    private String mIdentifier;
    /**
     * Boxed so it can be null; place arrivals and departures leave dwell time and RSSI unset,
     * while processed sightings fill both.
     */
    private Long mDwellTimeInMilli;
    private Integer mRssi;
    /**
     * Event time in milliseconds (arrival, departure or sighting); primitive, so it stays 0 with
     * the no-argument constructor.
     */
    private long mTimeInMilli;

    public BeaconVisit(){}

    public BeaconVisit(String identifier, Long dwellTimeInMilli, Integer rssi, long timeInMilli) {
        this.mIdentifier = identifier;
        this.mDwellTimeInMilli = dwellTimeInMilli;
        this.mRssi = rssi;
        this.mTimeInMilli = timeInMilli;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Long getDwellTimeInMilli() {
        return mDwellTimeInMilli;
    }

    public Integer getRssi() {
        return mRssi;
    }

    public long getTimeInMilli() {
        return mTimeInMilli;
    }

    @Override
    public String toString() {
        return "BeaconVisit{" +
                "mIdentifier='" + mIdentifier + '\'' +
                ", mDwellTimeInMilli=" + mDwellTimeInMilli +
                ", mRssi=" + mRssi +
                ", mTimeInMilli=" + mTimeInMilli +
                '}';
    }
}
