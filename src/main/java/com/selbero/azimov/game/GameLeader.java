package com.selbero.azimov.game;

import org.json.JSONObject;

/**
 * One user of the game leaderboard.
 */
public class GameLeader {

    private final int mRank;

    private final int mPoints;

    private final String mName;

    private final String mPictureUrl;

    public GameLeader(JSONObject json) {
        JSONObject leader = json == null ? new JSONObject() : json;
        mRank = leader.optInt("rank", 0);
        mPoints = leader.optInt("points", 0);
        mName = leader.optString("name", "");
        mPictureUrl = leader.optString("picture_url", "");
    }

    public int getRank() {
        return mRank;
    }

    public int getPoints() {
        return mPoints;
    }

    public String getName() {
        return mName;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }
}
