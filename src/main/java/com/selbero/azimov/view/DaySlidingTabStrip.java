package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.themers.CalendarDayThemer;

/**
 * The schedule's day strip: a {@link PagerSlidingTabStrip} whose tabs are themed as
 * calendar days, and which tells a listener which day is leftmost when it scrolls.
 */
public class DaySlidingTabStrip extends PagerSlidingTabStrip {

    private OnDayScrollListener mOnDayScrollListener;
    private CalendarDayThemer mThemer;

    public DaySlidingTabStrip(Context context) {
        super(context);
    }

    public DaySlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DaySlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnDayScrollListener listener) {
        mOnDayScrollListener = listener;
    }

    @Override
    protected View createTabView(int position) {
        if (mThemer == null) {
            mThemer = new CalendarDayThemer();
        }
        View tab = super.createTabView(position);
        TextView dayText = (TextView) tab;
        setAllCaps(mThemer.uppercaseText());
        mThemer.setViewBackground(tab);
        mThemer.setTextColor(dayText);
        mThemer.setTextSize(R.dimen.sliding_tab_day_selector_day_textSize, dayText);
        return tab;
    }

    @Override
    protected void updateTabStyles() {
        super.updateTabStyles();
        // keep the day colours and background of the themer
        if (mThemer != null) {
            for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                View tab = tabsContainer.getChildAt(i);
                mThemer.setViewBackground(tab);
                if (tab instanceof TextView) {
                    mThemer.setTextColor((TextView) tab);
                    mThemer.setTextSize(R.dimen.sliding_tab_day_selector_day_textSize, (TextView) tab);
                }
            }
        }
    }

    @Override
    protected void onStripScrolled(int leftShowingPosition) {
        if (mOnDayScrollListener != null) {
            mOnDayScrollListener.onScroll(leftShowingPosition);
        }
    }

    public interface OnDayScrollListener {
        /**
         * @param leftShowingPosition the position of the leftmost visible day
         */
        void onScroll(int leftShowingPosition);
    }
}
