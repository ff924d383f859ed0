package com.selbero.azimov.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extracts the list of items from a server response.
 */
public interface JSONParser {

    JSONArray parseArray(JSONObject jsonObject);
}
