package com.selbero.azimov.pojo;

import com.selbero.azimov.Settings;

/**
 * Favorites with ranking degrees: a favorite moves through the degrees
 * 0 (not favorited) to getMaxFavoriteDegree() - 1.
 */
public class RankingFavorite {

    /**
     * @return the number of favorite degrees, 2 when ranking is not configured
     */
    public static int getMaxFavoriteDegree() {
        return Settings.getInt("CONFIG_favorite_degree_max", 2);
    }
}
