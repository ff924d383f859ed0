/*
 * Fetches match records from the matches API endpoint, rewrites each match's type through a
 * configurable mapping, then stores the matches. The listener does the parsing and saving on a new
 * thread, then posts MatchesDownloaded on the bus.
 */
package com.selbero.azimov.services;

import android.util.Log;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.MatchesControllerImpl;
import com.selbero.azimov.interfaces.MatchesController;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.MatchesDownloaded;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesApi {

    private static final String TAG = MatchesApi.class.toString();
    /**
     * Maps "<entry type>:::<match type>" keys to the type stored on each match; sanitizeJSON reads
     * it.
     */
    private JSONObject mTypeMap;

    /**
     * Builds the built-in mapping, then passes it to Settings as the fallback for the
     * "CONFIG_match_mapping" setting.
     */
    public MatchesApi() {
        try {
            mTypeMap = new JSONObject(
                    " {\n" +
                            "    \"event:::connection\": \"phrase\",\n" +
                            "    \"event:::tag\": \"phrase\",\n" +
                            "    \"event:::category\": \"phrase\",\n" +
                            "    \"attendee:::tag\": \"tag\"\n" +
                            "} ");

        } catch (JSONException e) {
            // Falls back to an empty map so the Settings lookup below still gets an object.
            mTypeMap = new JSONObject();
        }
        mTypeMap = Settings.getJSONObject("CONFIG_match_mapping", mTypeMap);
    }

    /**
     * Listener to download JSON file of matches
     */
    private ApiRequest.OnJsonArrayListener onMatchesUpdateListener = new ApiRequest.OnJsonArrayListener() {
        // Runs in a new thread, so the controller's create and save calls stay off the caller's
        // thread.
        @Override
        public void onJsonArrayReady(final boolean success, final JSONArray json) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (success) {
                        // A successful response with a null array is treated as zero matches, so
                        // the controller still runs on an empty list.
                        JSONArray sanitizedJson = json != null ? json : new JSONArray();

                        // The sanitizing step must come first, because it rewrites each match's
                        // "type" in place.
                        sanitizeJSON(sanitizedJson);

                        MatchesController controller = new MatchesControllerImpl();
                        controller.createMatchesFromJSON(sanitizedJson);
                        controller.saveMatchesLocally();
                    }

                    // posting message that matches download has finished
                    BusProvider.post(new MatchesDownloaded(success));
                }
            }).start();
        }
    };

    /**
     * Each element's "type" and its match's "type" are joined into a key, e.g. "event" and "tag"
     * give "event:::tag", which maps to "phrase" by default. Pairs not in the map get "invalid".
     * An element missing "type", "match" or the match's "type" is logged and left as is, and the
     * loop goes on.
     */
    private void sanitizeJSON(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonObj = json.getJSONObject(i);

                final String fromType = jsonObj.getString("type");
                final JSONObject match = jsonObj.getJSONObject("match");
                final String matchType = match.getString("type");

                String realType = mTypeMap.optString(fromType + ":::" + matchType, "invalid");

                match.put("type", realType);

            } catch (JSONException e) {
                Log.e(TAG, "JSON FAIL", e);
            }
        }
    }

    public void getMatches() {

        // The flag defaults to false, so no request is sent unless it is set.
        if (!Settings.getBoolean("CONFIG_matches_enabled", false)) {
            return;
        }
        
        EbApiRequest.with(Controller.getContext(), EbApiEndpoint.matches)
                .asGet()
                .withJsonArrayListener(onMatchesUpdateListener)
                .startRequest();
    }
}
