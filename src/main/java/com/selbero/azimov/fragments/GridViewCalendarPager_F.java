package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.CalendarFromTo;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Grid view of the schedule of the selected day: one column per venue (several columns per
 * screen, {@link GridViewCalendar#getNbPages}), events placed by their time
 * ({@link GridViewCalendar#getOneHourHeight} per hour). The columns scroll vertically together.
 */
public class GridViewCalendarPager_F extends Azimov_F {

    private static final String TAG = GridViewCalendarPager_F.class.getSimpleName();

    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    private final List<Integer> mVenueSerials = new ArrayList<Integer>();
    private final List<String> mVenueNames = new ArrayList<String>();

    private final SparseArray<ScrollView> mColumns = new SparseArray<ScrollView>();

    private final SparseArray<ViewTreeObserver.OnScrollChangedListener> mScrollListeners =
            new SparseArray<ViewTreeObserver.OnScrollChangedListener>();

    private CalendarFromTo mFromTo;

    private int mScrollY;

    private boolean mSyncingScroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(getActivity());
        pager.setId(R.id.pager);
        return pager;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        mFromTo = new CalendarFromTo(context, false)
                .setDay(DaySelectorUtil.getSelectedDay(context, DaySelectorUtil.getCurrentDayLong(context)))
                .invoke();

        mVenueSerials.clear();
        mVenueNames.clear();
        if (mFromTo.isValid()) {
            Cursor venues = GridViewCalendar.getDayVenueEventsCursor(context, mFromTo, null,
                    "v.sort_order, v.name", "v.serial", null);
            if (venues != null) {
                int serialCol = venues.getColumnIndex("venue_serial");
                int nameCol = venues.getColumnIndex("venue_name");
                while (venues.moveToNext()) {
                    mVenueSerials.add(venues.getInt(serialCol));
                    mVenueNames.add(venues.getString(nameCol));
                }
                venues.close();
            }
        }

        ((ViewPager) getView()).setAdapter(new VenueColumnsAdapter());
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    /**
     * Scrolls all the columns to the position of the one the user scrolled
     */
    private void syncScroll(int sendingPosition, int y) {
        if (mSyncingScroll || y == mScrollY) {
            return;
        }
        mSyncingScroll = true;
        mScrollY = y;
        for (int i = 0; i < mColumns.size(); i++) {
            if (mColumns.keyAt(i) != sendingPosition) {
                mColumns.valueAt(i).scrollTo(0, y);
            }
        }
        mSyncingScroll = false;
    }

    private View makeColumn(Context context, final int position) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        TextView header = new TextView(context);
        header.setText(mVenueNames.get(position));
        header.setGravity(Gravity.CENTER);
        header.setSingleLine();
        int padding = Util.dpToPixel(6);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(Theme.getColor(context, R.color.sliding_tab_bg));
        column.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final ScrollView scrollView = new ScrollView(context);
        FrameLayout dayLayout = new FrameLayout(context);
        scrollView.addView(dayLayout);
        column.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        fillColumn(context, dayLayout, mVenueSerials.get(position));

        ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                syncScroll(position, scrollView.getScrollY());
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        mScrollListeners.put(position, scrollListener);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, mScrollY);
            }
        });
        mColumns.put(position, scrollView);

        return column;
    }

    /**
     * Places the events of the venue in the day layout, one hour being
     * {@link GridViewCalendar#getOneHourHeight} high
     */
    private void fillColumn(Context context, FrameLayout dayLayout, int venueSerial) {
        final int hourHeight = GridViewCalendar.getOneHourHeight(context);
        final long dayStart = mFromTo.getFromCal().getTimeInMillis();
        final long dayEnd = mFromTo.getToCal().getTimeInMillis();

        int dayHeight = (int) ((dayEnd - dayStart) * hourHeight / HOUR_MILLIS);
        dayLayout.setMinimumHeight(dayHeight);

        SimpleDateFormat timeFormat = DateUtil.getCustomTimeFormat(DateUtil.getFestivalTimeZone());
        int margin = Util.dpToPixel(1);

        Cursor events = GridViewCalendar.getDayVenueEventsCursor(context, mFromTo, venueSerial, null);
        if (events == null) {
            return;
        }
        while (events.moveToNext()) {
            final long eventSerial = events.getLong(0);
            Date start = DateUtil.datetime_from_utc(events.getString(2));
            Date stop = DateUtil.datetime_from_utc(events.getString(3));
            if (start == null) {
                continue;
            }
            long startMillis = start.getTime();
            long stopMillis = stop != null && stop.after(start) ? stop.getTime() : startMillis + HOUR_MILLIS;

            int top = (int) ((startMillis - dayStart) * hourHeight / HOUR_MILLIS);
            int height = Math.max((int) ((stopMillis - startMillis) * hourHeight / HOUR_MILLIS), hourHeight / 4);

            TextView eventView = new TextView(context);
            eventView.setText(timeFormat.format(start) + "\n" + events.getString(1));
            eventView.setPadding(margin * 4, margin * 2, margin * 4, margin * 2);
            eventView.setBackgroundColor(Theme.getColor(context, R.color.default_main_bg));
            eventView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Event(eventSerial).openDetails();
                }
            });

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height - margin);
            params.topMargin = top;
            params.leftMargin = margin;
            params.rightMargin = margin;
            dayLayout.addView(eventView, params);
        }
        events.close();
    }

    private class VenueColumnsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mVenueSerials.size();
        }

        @Override
        public float getPageWidth(int position) {
            return 1f / Math.max(1f, GridViewCalendar.getNbPages(getApplicationContext()));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View column = makeColumn(container.getContext(), position);
            container.addView(column);
            return column;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ScrollView scrollView = mColumns.get(position);
            ViewTreeObserver.OnScrollChangedListener scrollListener = mScrollListeners.get(position);
            if (scrollView != null && scrollListener != null) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }
            mScrollListeners.remove(position);
            container.removeView((View) object);
            mColumns.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
