package com.selbero.azimov.game;

/**
 * Bus event: the points and rank of the user changed.
 */
public class OnGameUserGlobalStatsChanged {

    public final GameUserGlobalStats stats;

    public OnGameUserGlobalStatsChanged(GameUserGlobalStats stats) {
        this.stats = stats;
    }
}
