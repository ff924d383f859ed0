// Stand-in for the Gimbal beacon SDK (com.ralrelix.android), which Maven Central does not serve: no Bluetooth; keeps the listeners and delivers, on the main thread, the visits and sightings handed to it.
package com.ralrelix.android;

/**
 * One reception of a beacon: the beacon, its signal strength (dBm) and the time in epoch milliseconds.
 */
public class BeaconSighting {

    private final Beacon mBeacon;
    private final Integer mRssi;
    private final long mTimeInMillis;

    public BeaconSighting(Beacon beacon, Integer rssi, long timeInMillis) {
        mBeacon = beacon;
        mRssi = rssi;
        mTimeInMillis = timeInMillis;
    }

    public Beacon getBeacon() {
        return mBeacon;
    }

    public Integer getRSSI() {
        return mRssi;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    @Override
    public String toString() {
        return "BeaconSighting[" + mBeacon + ", rssi=" + mRssi + ", time=" + mTimeInMillis + "]";
    }
}
