package com.selbero.azimov.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

/**
 * Styling of the rows of the details pages.
 */
public class DetailsUtil {

    /**
     * Applies the details theme to a row view: side margins, row background and text colours
     *
     * @param view       the row, with the usual content_layout, divider, title and subtitle ids
     * @param sideMargin the side margin in pixels, or null to keep the layout's
     * @param background the background of the content, or null for the details row background
     */
    public static void applyTheme(View view, Integer sideMargin, Drawable background) {
        View contentLayout = view.findViewById(R.id.content_layout);
        View divider = view.findViewById(R.id.divider);

        if (sideMargin != null) {
            if (contentLayout != null && contentLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) contentLayout.getLayoutParams()).setMargins(sideMargin, 0, sideMargin, 0);
            }
            if (divider != null && divider.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) divider.getLayoutParams()).setMargins(sideMargin, 0, sideMargin, 0);
            }
        }

        if (contentLayout != null) {
            Reflect.setViewBackgroundDrawable(contentLayout, background != null ? background
                    : Theme.getDrawableSelector(view.getContext(), R.drawable.details_row_bg));
        }

        DynamicDetails_F.applyDetailsViewTheme(view, view.getContext());
    }
}
