/*
 * Pager of top-filter tabs in which each page position maps to a TopFilter serial through
 * TopFilter_F.getSerialFromPosition. For each page a fresh fragment from getNewFragment receives
 * the arguments from getArgs plus that serial. Switching tabs selects the filter for the new
 * page's serial through TopFilter.select. Tab views are themed by their 1-based index, and
 * navigation is rebuilt from a Uri stored under the "navigation" argument.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.pojo.Nav;

/**
 * Abstract class which represents a tab fragment.
 */
public abstract class AbsTopFiltersPager_F extends TabsPager_F {

    @Override
    protected Fragment getCustomFragmentInstance(final int position) {
        // Get the integer serial for the given position
        final int serial = TopFilter_F.getSerialFromPosition(position);
        // setArguments below throws if the fragment is already added, so getNewFragment must
        // return a new instance on every call.
        final Fragment topFilterFragment = getNewFragment();

        // The subclass bundle is copied, and the serial is put last, so it replaces any same-named
        // entry coming from getArgs.
        final Bundle args = new Bundle(getArgs(position));
        args.putInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL", serial);

        topFilterFragment.setArguments(args);

        return topFilterFragment;
    }

    @Override
    public Nav getNavFromArgs() {
        Nav nav = null;

        // Load from args
        final Bundle args = getArguments();

        if (args != null) {
            // Gives null when there are no arguments or no Uri under "navigation", so callers must
            // handle a missing Nav.
            final Uri uri = (Uri) args.getParcelable("navigation");

            if (uri != null) {
                nav = new Nav(uri);
            }
        }

        return nav;
    }

    /**
     * Provide additional arguments for the fragment
     */
    protected Bundle getArgs(final int position){
        // The default adds nothing; subclasses override it to pass extra per-page arguments.
        return new Bundle();
    }

    protected abstract Fragment getNewFragment();

    @Override
    protected View getTabView(final int indexStartOne) {
        View tabView = View.inflate(getActivity(), R.layout.tab_view_top_filter, null);

        // Set the background drawable
        final String key = "custom_tab_indicator_" + indexStartOne;
        // The key uses the 1-based index, so the second tab looks up "custom_tab_indicator_2";
        // without such a drawable the inflated layout keeps its own background.
        Drawable drawable = Theme.getDrawableSelector(getApplicationContext(), key, true);

        if (drawable != null) {
            Reflect.setViewBackgroundDrawable(tabView, drawable);
        }

        // Used for custom tab_indicator_text_size
        float textSizeSp = Theme.getDimensionSp("custom_tab_indicator_textSize",
                R.dimen.custom_tab_indicator_textSize);

        TextView tabTV = (TextView) tabView.findViewById(R.id.title);
        // setTextSize with a single float takes the value in sp units, which matches the
        // getDimensionSp result.
        tabTV.setTextSize(textSizeSp);

        return tabView;
    }

    /**
     * Uses the same position-to-serial mapping as getCustomFragmentInstance, so the selected
     * filter matches the serial given to that page's fragment.
     */
    @Override
    protected void onTabChanged(final int position) {
        // Get the integer serial for the given position
        final int serial = TopFilter_F.getSerialFromPosition(position);

        // Switch the top filter
        TopFilter.select(getActivity().getApplicationContext(), serial);
    }
}
