package com.selbero.azimov.interfaces;

import android.app.Activity;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.selbero.azimov.view.DaySlidingTabStrip;
import com.selbero.azimov.view.FilterTabStrip;

/**
 * The schedule screen (day pager) driven by the ScheduleController.
 */
public interface ScheduleView {

    Activity getActivity();

    LoaderManager getLoaderManager();

    ViewPager getViewPager();

    DaySlidingTabStrip getDayPagerStrip();

    TextView getMonthText();

    FilterTabStrip getTopFilterView();

    void invalidateOptionsMenu();
}
