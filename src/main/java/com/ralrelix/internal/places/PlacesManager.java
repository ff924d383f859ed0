package com.ralrelix.internal.places;

import com.ralrelix.protocol.ProtocolPlace;

import java.util.List;

public interface PlacesManager {
    /**
     * Replace the places known for a transmitter.
     */
    void updatePlaces(String transmitterUuid, List<ProtocolPlace> places);
}
