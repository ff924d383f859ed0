package com.selbero.azimov.pojo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.adapter.CategoryTabAdapter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.Util;

/**
 * Makes the tabs of the top filter strip: the filter name over a bar of the filter color.
 */
public class CategoryViewCreator implements com.selbero.azimov.view.CustomViewTabStrip.ViewCreator {

    private static final int COLOR_BAR_HEIGHT_DP = 4;

    @Override
    public View createTabView(Context context, ViewPager pager, int position) {
        PagerAdapter adapter = pager.getAdapter();

        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);

        TextView name = new TextView(context);
        CharSequence title = adapter.getPageTitle(position);
        name.setText(title != null ? title : "");
        name.setGravity(Gravity.CENTER);
        name.setSingleLine();
        tab.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        if (adapter instanceof CategoryTabAdapter) {
            View colorBar = new View(context);
            colorBar.setBackgroundColor(new TopFilter(((CategoryTabAdapter) adapter).getTabSerial(position)).getColor());
            tab.addView(colorBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Util.dpToPixel(COLOR_BAR_HEIGHT_DP)));
        }
        return tab;
    }
}
