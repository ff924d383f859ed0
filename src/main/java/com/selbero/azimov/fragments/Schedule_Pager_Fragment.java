package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.controllers.ScheduleController;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.ScheduleView;
import com.selbero.azimov.view.DaySlidingTabStrip;
import com.selbero.azimov.view.FilterTabStrip;

/**
 * The schedule screen (/schedule): one page of events per day, a day strip with the month
 * selector, the top filters and the schedule filters in the right drawer.
 * The logic lives in the {@link ScheduleController}.
 */
public class Schedule_Pager_Fragment extends AzimovFragmentImpl implements ScheduleView {

    private static final String TAG = Schedule_Pager_Fragment.class.getSimpleName();

    private ScheduleController mScheduleController;

    private ViewPager mViewPager;

    private DaySlidingTabStrip mDayPagerStrip;

    private TextView mMonthText;

    private FilterTabStrip mTopFilterView;

    public Schedule_Pager_Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScheduleController = new ScheduleController(this, getNav());
        addLifeCycleObserver(mScheduleController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mDayPagerStrip = (DaySlidingTabStrip) view.findViewById(R.id.day_tabs);
        mMonthText = (TextView) view.findViewById(R.id.txt_month);
        mTopFilterView = (FilterTabStrip) view.findViewById(R.id.tab_strip);
        mTopFilterView.setVisibility(View.GONE);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mScheduleController.loadSchedule();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mScheduleController.onCreateMenu(menu, inflater);
    }

    @Override
    public Fragment getRightDrawer() {
        if (ScheduleFilter_F.hasEventFilter(getApplicationContext())) {
            return new ScheduleFilter_F();
        }
        return null;
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.MASTER;
    }

    /* ScheduleView */

    @Override
    public ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    public DaySlidingTabStrip getDayPagerStrip() {
        return mDayPagerStrip;
    }

    @Override
    public TextView getMonthText() {
        return mMonthText;
    }

    @Override
    public FilterTabStrip getTopFilterView() {
        return mTopFilterView;
    }

    @Override
    public void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
