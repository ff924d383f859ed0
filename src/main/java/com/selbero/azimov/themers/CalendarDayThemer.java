/*
 * Supplies theme styling for calendar day views: a background selector, a state-dependent text
 * color, a text size and an uppercase flag. The constructor resolves the colors and the flag once
 * for reuse, while the background drawable and the text size are looked up again on every call.
 */
package com.selbero.azimov.themers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

public class CalendarDayThemer {
    private final Context mContext;

    private ColorStateList mChildFontColorList;
    private final boolean mIsUppercase;

    public CalendarDayThemer() {
        mContext = Controller.getContext();
        // Must run after mContext is assigned, because each color lookup reads it.
        createTextColorStateList();

        // The flag is an integer resource, and only the value 1 turns uppercase on; any other
        // value leaves it off.
        mIsUppercase = Theme.GetDimension
                .with(mContext)
                .res(R.integer.sliding_tab_day_selector_textUppercase)
                .getDimensionInt() == 1;
    }

    private void createTextColorStateList() {
        // ColorStateList uses the first state set that matches, so selected wins over pressed. The
        // empty set matches every other state as the fallback, and the colors below must stay in
        // the same order as these sets.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        final int[] childFontColors = new int[]{
                Theme.GetColor
                        .with(mContext)
                        .res(R.color.sliding_tab_item_font_color_checked)
                        .getColor(),

                Theme.GetColor
                        .with(mContext)
                        .res(R.color.sliding_tab_item_font_color_pressed)
                        .getColor(),

                Theme.GetColor
                        .with(mContext)
                        .res(R.color.sliding_tab_item_font_color_normal)
                        .getColor()
        };

        mChildFontColorList = new ColorStateList(states, childFontColors);
    }

    public void setViewBackground(final View dayView) {
        Drawable selectorDrawable = Theme.getDrawableSelector(
                mContext,
                R.drawable.sliding_tab_item_bg
        );
        // When no selector drawable comes back, the view keeps its current background.
        if (selectorDrawable != null) {
            Reflect.setViewBackgroundDrawable(dayView, selectorDrawable);
        }
    }

    public void setTextColor(final TextView textView) {
        textView.setTextColor(mChildFontColorList);
    }

    public void setTextSize(final int textSizeRes, final TextView textView) {
        // The one-argument TextView.setTextSize reads the value in sp units.
        textView.setTextSize(Theme.GetDimension
                .with(mContext)
                .res(textSizeRes)
                .getDimensionSp()
        );
    }

    public boolean uppercaseText() {
        return mIsUppercase;
    }
}
