package com.selbero.azimov.game;

import org.json.JSONObject;

/**
 * Points and rank of the current user in the game (answer of action_get_rank, or the "rank"
 * object of the add_actions answer).
 */
public class GameUserGlobalStats {

    private final int mPoints;

    private final int mRank;

    private final int mPlayers;

    /**
     * Stats of a user who has not played yet
     */
    public GameUserGlobalStats() {
        mPoints = 0;
        mRank = 0;
        mPlayers = 0;
    }

    public GameUserGlobalStats(JSONObject json) {
        mPoints = json.optInt("points", 0);
        mRank = json.optInt("rank", 0);
        mPlayers = json.optInt("total", 0);
    }

    public int getPoints() {
        return mPoints;
    }

    /**
     * @return the rank of the user, 0 when not ranked yet
     */
    public int getRank() {
        return mRank;
    }

    /**
     * @return the number of ranked players, 0 when unknown
     */
    public int getPlayers() {
        return mPlayers;
    }
}
