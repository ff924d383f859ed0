package com.selbero.azimov.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.controllers.ScheduleController;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.AzimovListViewWithAd;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The schedule's day pages: one event list per day the controller found, titled with the day.
 * Each list gets the controller's event adapter and the controller loads its day's events.
 */
public class DayViewPagerAdapter extends PagerAdapter {

    private static final String DAY_TITLE_PATTERN = "EEE d";

    private final Activity mActivity;
    private final ScheduleController mController;

    public DayViewPagerAdapter(Activity activity, ScheduleController controller) {
        mActivity = activity;
        mController = controller;
    }

    @Override
    public int getCount() {
        return mController.getNumberOfDaysInMonth();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SimpleDateFormat format = new SimpleDateFormat(DAY_TITLE_PATTERN);
        format.setTimeZone(DateUtil.getFestivalTimeZone());
        return format.format(new Date(mController.getDayFromPositionInCurrentMonth(position)));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AzimovListViewWithAd<RowAdapter> listView = new AzimovListViewWithAd<RowAdapter>(mActivity);
        listView.setAdapter(mController.getEventAdapter());
        container.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mController.initAdapterForDayPosition(listView, position);
        return listView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
