package com.selbero.azimov.game;

import java.util.ArrayList;

/**
 * Bus event: the leaderboard was read from the server.
 */
public class OnLeaderboardUpdated {

    public final ArrayList<GameLeader> leaderboard;

    public OnLeaderboardUpdated(ArrayList<GameLeader> leaderboard) {
        this.leaderboard = leaderboard;
    }
}
