package com.selbero.azimov.interfaces;

import com.selbero.azimov.services.ApiRequest;

/**
 * How the meetings of the current attendee are requested and read.
 */
public interface MeetingAdapter {

    ApiRequest getMeetingsRequest();

    JSONParser getJSONParser();
}
