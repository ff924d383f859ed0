package com.selbero.azimov.game;

import com.selbero.azimov.util.Log;

import org.json.JSONObject;

/**
 * Makes the game sections from the action_get_sections JSON.
 */
public class GameTabFactory {

    private static final String TAG = GameTabFactory.class.getSimpleName();

    /**
     * @return the section, or null when its type is unknown
     */
    public static GameTab makeGameTab(JSONObject tabJSONObject) {
        String type = tabJSONObject.optString("type", GameTab.TYPE_ACTIONS);
        if (GameTab.TYPE_ACTIONS.equals(type)) {
            return new GameTabActions(tabJSONObject);
        } else if (GameTab.TYPE_LEADERBOARD.equals(type) || GameTab.TYPE_RULES.equals(type)) {
            return new GameTab(tabJSONObject);
        }
        Log.w(TAG, "Unknown game section type: " + type);
        return null;
    }
}
