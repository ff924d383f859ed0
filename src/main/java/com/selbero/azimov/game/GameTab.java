package com.selbero.azimov.game;

import org.json.JSONObject;

/**
 * A section of the game page, as sent by action_get_sections: a label, a type and, for the
 * text sections (the rules), an html content.
 */
public class GameTab {

    public static final String TYPE_ACTIONS = "actions";
    public static final String TYPE_LEADERBOARD = "leaderboard";
    public static final String TYPE_RULES = "rules";

    private final String mLabel;

    private final String mType;

    private final String mContent;

    public GameTab(JSONObject tabJSONObject) {
        mLabel = tabJSONObject.optString("label");
        mType = tabJSONObject.optString("type", TYPE_ACTIONS);
        mContent = tabJSONObject.optString("content");
    }

    public String getLabel() {
        return mLabel;
    }

    public String getType() {
        return mType;
    }

    /**
     * @return the html content of a text section
     */
    public String getContent() {
        return mContent;
    }
}
