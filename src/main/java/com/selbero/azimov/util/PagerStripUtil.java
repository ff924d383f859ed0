package com.selbero.azimov.util;

import android.content.Context;
import android.content.res.ColorStateList;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.view.PagerSlidingTabStrip;

/**
 * Applies the theme colours to pager tab strips.
 */
public class PagerStripUtil {

    public static void stylePagerSlidingStrip(PagerSlidingTabStrip strip) {
        stylePagerSlidingStrip(strip, "");
    }

    /**
     * @param prefix prefix of the theme resources to use first (e.g. "details_"), falling back to the plain ones
     */
    public static void stylePagerSlidingStrip(PagerSlidingTabStrip strip, String prefix) {
        Context context = strip.getContext();

        Integer bg = Theme.GetColor.with(context).res(R.color.sliding_tab_bg).prefix(prefix).getColor();
        int checked = Theme.GetColor.with(context).res(R.color.sliding_tab_item_font_color_checked).prefix(prefix).getColor();
        int pressed = Theme.GetColor.with(context).res(R.color.sliding_tab_item_font_color_pressed).prefix(prefix).getColor();
        int normal = Theme.GetColor.with(context).res(R.color.sliding_tab_item_font_color_normal).prefix(prefix).getColor();

        if (bg != null) {
            strip.setBackgroundColor(bg);
        }
        strip.setIndicatorColor(checked);
        strip.setTabBackground(R.drawable.sliding_tab_item_bg);
        strip.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{checked, pressed, normal}));
    }
}
