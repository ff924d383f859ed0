package com.selbero.azimov.model;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.interfaces.ProfileTile;

/**
 * Allows implementing tiles to supply a custom badge drawable.
 */
public interface BadgeTile extends ProfileTile {

    /**
     * Drawable used as this tile's badge.
     */
    Drawable getBadgeDrawable();
}
