package com.ralrelix.proximity.impl;

/**
 * A place of a transmitter, with the signal levels and intervals of arrival and departure.
 */
public class PlaceInternal {
    private String id;
    private String uuid;
    private String name;
    private int arrivalRssi;
    private int departureRssi;
    private int departureInterval;
    private int backgroundDepartureInterval;

    public PlaceInternal() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArrivalRssi(int arrivalRssi) {
        this.arrivalRssi = arrivalRssi;
    }

    public void setDepartureRssi(int departureRssi) {
        this.departureRssi = departureRssi;
    }

    public void setDepartureInterval(int departureInterval) {
        this.departureInterval = departureInterval;
    }

    public void setBackgroundDepartureInterval(int backgroundDepartureInterval) {
        this.backgroundDepartureInterval = backgroundDepartureInterval;
    }
}
