package com.ralrelix.proximity.core.service.protocol;

import com.ralrelix.protocol.ProtocolPlace;
import com.ralrelix.proximity.core.sighting.Sighting;

import java.util.List;

/**
 * The transmitter the proximity service resolved a sighting to, with its places, lookup keys and data masks.
 */
public class ResolveTransmittersResponse {
    private String uuid;
    private String name;
    private String ownerId;
    private List<ProtocolPlace> places;
    private Sighting sighting;
    private List<String> lookupKeys;
    private List<String> dataMasks;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public List<ProtocolPlace> getPlaces() {
        return places;
    }

    public void setPlaces(List<ProtocolPlace> places) {
        this.places = places;
    }

    public Sighting getSighting() {
        return sighting;
    }

    public void setSighting(Sighting sighting) {
        this.sighting = sighting;
    }

    public List<String> getLookupKeys() {
        return lookupKeys;
    }

    public void setLookupKeys(List<String> lookupKeys) {
        this.lookupKeys = lookupKeys;
    }

    public List<String> getDataMasks() {
        return dataMasks;
    }

    public void setDataMasks(List<String> dataMasks) {
        this.dataMasks = dataMasks;
    }
}
