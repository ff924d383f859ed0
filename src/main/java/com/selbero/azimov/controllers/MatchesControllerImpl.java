package com.selbero.azimov.controllers;

import android.text.TextUtils;

import com.selbero.azimov.interfaces.MatchesController;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the matches sent by the server ([{type, serial, match: {type, ...}}], the match type
 * already mapped by MatchesApi) and stores the valid ones in the event preferences.
 */
public class MatchesControllerImpl implements MatchesController {

    private static final String TAG = MatchesControllerImpl.class.getSimpleName();

    public static final String PREF_MATCHES = "PREF_MATCHES";

    private static final String MATCH_TYPE_INVALID = "invalid";

    private static final String KEY_TYPE = "type";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_MATCH = "match";

    private JSONArray mMatches = new JSONArray();

    @Override
    public void createMatchesFromJSON(JSONArray json) {
        mMatches = new JSONArray();
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            JSONObject match = item == null ? null : item.optJSONObject(KEY_MATCH);
            if (match == null || TextUtils.isEmpty(item.optString(KEY_SERIAL))
                    || MATCH_TYPE_INVALID.equals(match.optString(KEY_TYPE, MATCH_TYPE_INVALID))) {
                continue;
            }
            mMatches.put(item);
        }
    }

    @Override
    public void saveMatchesLocally() {
        Prefs.getInstance().put(PREF_MATCHES, mMatches.toString());
    }

    /**
     * @param type the type of the matched objects, e.g. "attendee"
     * @return the serials of the saved matches of this type, in the server's order
     */
    public static List<String> getSavedMatchSerials(String type) {
        List<String> serials = new ArrayList<String>();
        try {
            JSONArray matches = new JSONArray(Prefs.getInstance().get(PREF_MATCHES, "[]"));
            for (int i = 0; i < matches.length(); i++) {
                JSONObject item = matches.getJSONObject(i);
                String serial = item.optString(KEY_SERIAL);
                if (type.equals(item.optString(KEY_TYPE)) && !serials.contains(serial)) {
                    serials.add(serial);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getSavedMatchSerials", e);
        }
        return serials;
    }
}
