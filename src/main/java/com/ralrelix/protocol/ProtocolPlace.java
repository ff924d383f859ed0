package com.ralrelix.protocol;

/**
 * A place of a transmitter, with the beacon settings that tune arrival and departure.
 */
public class ProtocolPlace extends Place {
    private String uuid;
    private BeaconSettings beaconSettings;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BeaconSettings getBeaconSettings() {
        return beaconSettings;
    }

    public void setBeaconSettings(BeaconSettings beaconSettings) {
        this.beaconSettings = beaconSettings;
    }

    public static class BeaconSettings {
        private int arrivalRssi;
        private int departureRssi;
        private int departureInterval;

        public BeaconSettings(int arrivalRssi, int departureRssi, int departureInterval) {
            this.arrivalRssi = arrivalRssi;
            this.departureRssi = departureRssi;
            this.departureInterval = departureInterval;
        }

        public int getArrivalRssi() {
            return arrivalRssi;
        }

        public int getDepartureRssi() {
            return departureRssi;
        }

        public int getDepartureInterval() {
            return departureInterval;
        }
    }
}
