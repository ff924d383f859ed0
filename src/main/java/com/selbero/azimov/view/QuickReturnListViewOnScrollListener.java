package com.selbero.azimov.view;

import android.view.View;
import android.widget.AbsListView;

/**
 * Slides a header and/or footer view out of sight while the list scrolls down (to later
 * items) and back in when it scrolls up.
 */
public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {

    public enum QuickReturnType {
        HEADER, FOOTER, BOTH
    }

    private final QuickReturnType mQuickReturnType;
    private final View mHeader;
    private final int mMinHeaderTranslation;
    private final View mFooter;
    private final int mMinFooterTranslation;

    private int mPrevFirstVisibleItem = 0;
    private int mPrevFirstVisibleTop = 0;
    private int mHeaderDiffTotal = 0;
    private int mFooterDiffTotal = 0;

    /**
     * @param quickReturnType   which views move
     * @param headerView        the header view (may be null)
     * @param headerTranslation how far up the header goes (negative, or 0)
     * @param footerView        the footer view (may be null)
     * @param footerTranslation how far down the footer goes
     */
    public QuickReturnListViewOnScrollListener(QuickReturnType quickReturnType, View headerView, int headerTranslation,
                                               View footerView, int footerTranslation) {
        mQuickReturnType = quickReturnType;
        mHeader = headerView;
        mMinHeaderTranslation = headerTranslation;
        mFooter = footerView;
        mMinFooterTranslation = footerTranslation;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = listView.getChildAt(0);
        if (firstChild == null) {
            return;
        }
        int top = firstChild.getTop();

        // positive when the content moves up (scrolling down the list)
        int diff;
        if (firstVisibleItem == mPrevFirstVisibleItem) {
            diff = mPrevFirstVisibleTop - top;
        } else if (firstVisibleItem > mPrevFirstVisibleItem) {
            diff = firstChild.getHeight();
        } else {
            diff = -firstChild.getHeight();
        }
        mPrevFirstVisibleItem = firstVisibleItem;
        mPrevFirstVisibleTop = top;

        if (diff == 0) {
            return;
        }

        if (mHeader != null && (mQuickReturnType == QuickReturnType.HEADER || mQuickReturnType == QuickReturnType.BOTH)) {
            mHeaderDiffTotal = Math.max(Math.min(mHeaderDiffTotal - diff, 0), mMinHeaderTranslation);
            mHeader.setTranslationY(mHeaderDiffTotal);
        }
        if (mFooter != null && (mQuickReturnType == QuickReturnType.FOOTER || mQuickReturnType == QuickReturnType.BOTH)) {
            mFooterDiffTotal = Math.min(Math.max(mFooterDiffTotal + diff, 0), mMinFooterTranslation);
            mFooter.setTranslationY(mFooterDiffTotal);
        }
    }
}
