// Stand-in for the Gimbal beacon SDK (com.ralrelix.android), which Maven Central does not serve: no Bluetooth; keeps the listeners and delivers, on the main thread, the visits and sightings handed to it.
package com.ralrelix.android;

/**
 * A stay at a place: arrival and (once left) departure times in epoch milliseconds.
 */
public class Visit {

    private final Place mPlace;
    private final long mArrivalTimeInMillis;
    private final long mDepartureTimeInMillis;

    public Visit(Place place, long arrivalTimeInMillis, long departureTimeInMillis) {
        mPlace = place;
        mArrivalTimeInMillis = arrivalTimeInMillis;
        mDepartureTimeInMillis = departureTimeInMillis;
    }

    public Place getPlace() {
        return mPlace;
    }

    public long getArrivalTimeInMillis() {
        return mArrivalTimeInMillis;
    }

    public long getDepartureTimeInMillis() {
        return mDepartureTimeInMillis;
    }

    @Override
    public String toString() {
        return "Visit[" + mPlace + ", arrival=" + mArrivalTimeInMillis + ", departure=" + mDepartureTimeInMillis + "]";
    }
}
