package com.selbero.azimov.interfaces;

import org.json.JSONArray;

/**
 * Reads the attendee matches sent by the server and stores them.
 */
public interface MatchesController {

    void createMatchesFromJSON(JSONArray json);

    void saveMatchesLocally();
}
