package com.ralrelix.proximity.impl;

import java.util.List;

/**
 * A resolved transmitter with its places and last reported battery level and temperature.
 */
public class TransmitterInternal {
    private String identifier;
    private String name;
    private String ownerId;
    private List<PlaceInternal> places;
    private int battery;
    private int temperature;

    public TransmitterInternal() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPlaces(List<PlaceInternal> places) {
        this.places = places;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        return "Transmitter[" + identifier + ", " + name + "]";
    }
}
