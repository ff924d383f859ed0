package com.selbero.azimov.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.CustomFont;

import java.util.ArrayList;

/**
 * The schedule's calendar strip: a row of group titles (months) over a row of day tabs
 * (the children of each group, in order). Day tab i is page i of the pager; clicking a tab
 * selects its page and a page change checks its tab.
 */
public class CalendarPagerSlidingTabStrip extends LinearLayout {

    private final ViewPager mPager;
    private final PagerAdapter mAdapter;
    private final ArrayList<View> mChildren = new ArrayList<View>();
    /** for each child, the index of its group */
    private final ArrayList<Integer> mChildGroups = new ArrayList<Integer>();
    private final ArrayList<TextView> mGroupViews = new ArrayList<TextView>();
    private final HorizontalScrollView mScrollView;
    private final boolean mDisableScroll;

    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private boolean mPagerEnabled = true;

    /**
     * @param context            the context
     * @param groups             the group titles
     * @param children           the day tab views of each group
     * @param pager              the pager the tabs control
     * @param adapter            the pager's adapter
     * @param hideGroupContainer true to hide the row of group titles
     * @param disableScroll      true to fit all the tabs in the width instead of scrolling them
     */
    public CalendarPagerSlidingTabStrip(Context context, ArrayList<String> groups, ArrayList<ArrayList<View>> children,
                                        ViewPager pager, PagerAdapter adapter, boolean hideGroupContainer,
                                        boolean disableScroll) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.GetColor.with(context).res(R.color.sliding_tab_bg).getColor());

        mPager = pager;
        mAdapter = adapter;
        mDisableScroll = disableScroll;

        for (int g = 0; g < children.size(); g++) {
            for (View child : children.get(g)) {
                mChildren.add(child);
                mChildGroups.add(g);
            }
        }

        // the group row
        LinearLayout groupContainer = new LinearLayout(context);
        groupContainer.setOrientation(HORIZONTAL);
        for (int g = 0; g < groups.size(); g++) {
            TextView groupView = new AzimovTextView(context);
            groupView.setText(groups.get(g));
            groupView.setGravity(Gravity.CENTER);
            groupView.setTextColor(Theme.GetColor.with(context).res(R.color.sliding_tab_item_font_color_normal).getColor());
            groupContainer.addView(groupView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    g < children.size() ? children.get(g).size() : 1));
            mGroupViews.add(groupView);
        }
        groupContainer.setVisibility(hideGroupContainer ? View.GONE : View.VISIBLE);
        addView(groupContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // the day row
        LinearLayout childContainer = new LinearLayout(context);
        childContainer.setOrientation(HORIZONTAL);
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            View child = mChildren.get(i);
            child.setClickable(true);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPagerEnabled) {
                        switchToChild(position);
                    }
                }
            });
            LayoutParams params = disableScroll
                    ? new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            childContainer.addView(child, params);
        }

        mScrollView = new HorizontalScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mScrollView.setFillViewport(true);
        mScrollView.addView(childContainer, new ViewGroup.LayoutParams(
                disableScroll ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mScrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mDelegatePageListener != null) {
                    mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectChild(position);
                if (mDelegatePageListener != null) {
                    mDelegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mDelegatePageListener != null) {
                    mDelegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /**
     * Selects the day tab at the given index and its page.
     */
    public void switchToChild(int index) {
        if (index < 0 || index >= mChildren.size()) {
            return;
        }
        selectChild(index);
        if (mPager.getCurrentItem() != index) {
            mPager.setCurrentItem(index);
        }
    }

    private void selectChild(int index) {
        if (index < 0 || index >= mChildren.size()) {
            return;
        }
        for (int i = 0; i < mChildren.size(); i++) {
            View child = mChildren.get(i);
            child.setSelected(i == index);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(i == index);
            }
        }
        int selectedGroup = mChildGroups.get(index);
        for (int g = 0; g < mGroupViews.size(); g++) {
            CustomFont.getInstance(getContext()).applyfont(mGroupViews.get(g),
                    g == selectedGroup ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        if (!mDisableScroll) {
            final View child = mChildren.get(index);
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(child.getLeft() - (mScrollView.getWidth() - child.getWidth()) / 2, 0);
                }
            });
        }
    }

    /**
     * Lets the day tabs change the page again.
     */
    public void enablePager() {
        mPagerEnabled = true;
        setTabsEnabled(true);
    }

    /**
     * Stops the day tabs from changing the page (while another view shows the schedule).
     */
    public void disablePager() {
        mPagerEnabled = false;
        setTabsEnabled(false);
    }

    private void setTabsEnabled(boolean enabled) {
        for (View child : mChildren) {
            child.setEnabled(enabled);
        }
    }
}
