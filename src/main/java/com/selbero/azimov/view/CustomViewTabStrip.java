package com.selbero.azimov.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link PagerSlidingTabStrip} whose tab views are made by a {@link ViewCreator}
 * instead of plain text tabs.
 */
public class CustomViewTabStrip extends PagerSlidingTabStrip {

    private ViewCreator mViewCreator;

    public CustomViewTabStrip(Context context) {
        super(context);
    }

    public CustomViewTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewCreator(ViewCreator viewCreator) {
        mViewCreator = viewCreator;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected View createTabView(int position) {
        if (mViewCreator != null) {
            return mViewCreator.createTabView(getContext(), pager, position);
        }
        return super.createTabView(position);
    }

    /**
     * Makes the view of a tab.
     */
    public interface ViewCreator {

        /**
         * @param context  the context
         * @param pager    the pager the strip follows (its adapter holds the tab data)
         * @param position the tab position
         * @return the tab view
         */
        View createTabView(Context context, ViewPager pager, int position);
    }
}
