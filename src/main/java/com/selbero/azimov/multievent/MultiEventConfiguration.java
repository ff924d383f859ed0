package com.selbero.azimov.multievent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Util;

/**
 * The look of the tiled multi-event picker. The picker runs before any event database
 * is open, so the values come from the app resources (looked up by name), with defaults.
 */
public class MultiEventConfiguration {

    private final Context mContext;

    public MultiEventConfiguration(Context context) {
        mContext = context;
    }

    public boolean shouldUpperSectionHeader() {
        return Reflect.getResourceBoolean(mContext, "CONFIG_multievent_tiled_section_header_uppercase", false);
    }

    public int getSectionHeaderTextColor() {
        return color("multievent_tiled_section_header_textColor", Color.BLACK);
    }

    /**
     * @return the text size in sp
     */
    public float getSectionHeaderTextSize() {
        return integer("multievent_tiled_section_header_textSize", 18);
    }

    /**
     * @return the gravity of the header title
     */
    public int getSectionHeaderAlignment() {
        return Reflect.getResourceBoolean(mContext, "CONFIG_multievent_tiled_section_header_centered", false)
                ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL;
    }

    /**
     * @return the left and right padding of the header title, in pixels
     */
    public int getSectionHeaderIndent() {
        return Util.dpToPixel(integer("multievent_tiled_section_header_indent", 10));
    }

    /**
     * @return the height of a section header, in pixels
     */
    public int getSectionHeaderHeight() {
        return Util.dpToPixel(integer("multievent_tiled_section_header_height", 40));
    }

    public float getSectionHeaderTextShadowRadius() {
        return integer("multievent_tiled_section_header_textShadowRadius", 0);
    }

    public float getSectionHeaderTextShadowOffset() {
        return integer("multievent_tiled_section_header_textShadowOffset", 0);
    }

    public int getSectionHeaderTextShadowColor() {
        return color("multievent_tiled_section_header_textShadowColor", Color.TRANSPARENT);
    }

    /**
     * @return the background of the section headers, or null
     */
    public Drawable getSectionHeaderBackground() {
        return Reflect.getResourceDrawable(mContext, "multievent_tiled_section_header_bg");
    }

    /**
     * @return the space around the tiles, in pixels
     */
    public int getTilePadding() {
        return Util.dpToPixel(integer("multievent_tiled_tile_padding", 5));
    }

    /**
     * @return the height of a tile, in pixels
     */
    public int getTileHeight(boolean isTablet) {
        return Util.dpToPixel(isTablet ? integer("multievent_tiled_tile_height_tablet", 240)
                : integer("multievent_tiled_tile_height", 160));
    }

    /**
     * @return the background of the picker list, or null
     */
    public Drawable getBackground() {
        return Reflect.getResourceDrawable(mContext, "multievent_tiled_bg");
    }

    private int color(String name, int defaultColor) {
        Integer color = Reflect.getResourceColor(mContext, name);
        return color != null ? color : defaultColor;
    }

    private int integer(String name, int defaultValue) {
        Integer value = Reflect.getResourceInt(mContext, name);
        return value != null ? value : defaultValue;
    }
}
