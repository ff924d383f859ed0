package com.selbero.azimov.model;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.Controller;

/**
 * A profile tile showing a count in a badge, whose background is a themed drawable.
 */
public abstract class AbsBadgeTile extends BaseTile implements BadgeTile {

    public AbsBadgeTile(String title) {
        super(title);
    }

    /**
     * @return the theme name of the badge background drawable
     */
    protected abstract String getCustomBadgeName();

    @Override
    public boolean hasBadge() {
        return true;
    }

    @Override
    public Drawable getBadgeDrawable() {
        return Theme.DrawableBuilder.with(Controller.getInstance()).name(getCustomBadgeName()).build();
    }
}
