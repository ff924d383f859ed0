package com.zalsavo.faar.service.places;

import com.zalsavo.faar.protocol.OrganizationPlace;

import java.util.List;

public interface PlaceListener {
    void onPlaces(List<OrganizationPlace> places);
}
