package com.selbero.azimov.util;

import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

/**
 * Styling of the bars shown above lists and maps (region chooser...).
 */
public class TopBarUtil {

    /**
     * Gives the bar the themed top bar background
     */
    public static void styleTopBar(ViewGroup topBar) {
        if (topBar == null) {
            return;
        }
        Reflect.setViewBackgroundDrawable(topBar,
                Theme.DrawableBuilder.with(topBar.getContext()).res(R.color.topbar_bg).build());
    }
}
