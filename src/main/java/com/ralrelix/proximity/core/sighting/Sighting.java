package com.ralrelix.proximity.core.sighting;

import java.util.Date;

/**
 * One reception of a transmitter advertisement.
 */
public class Sighting {
    private String payload;
    private String serviceId;
    private Date date;
    private int rssi;
    private String timezone;
    private int batteryLevel;
    private int temperature;
    private byte packetFormat;
    private String gen4PacketVersion;
    private String gen4MaskedData;
    private long sequenceNumber;
    private byte version;

    public Sighting() {
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setPacketFormat(byte packetFormat) {
        this.packetFormat = packetFormat;
    }

    public void setGen4PacketVersion(String gen4PacketVersion) {
        this.gen4PacketVersion = gen4PacketVersion;
    }

    public String getGen4MaskedData() {
        return gen4MaskedData;
    }

    public void setGen4MaskedData(String gen4MaskedData) {
        this.gen4MaskedData = gen4MaskedData;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "Sighting[" + payload + ", " + serviceId + ", rssi " + rssi + ", format " + packetFormat + "]";
    }
}
