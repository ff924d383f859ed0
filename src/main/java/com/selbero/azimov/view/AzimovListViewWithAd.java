package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageSwitcher;
import android.widget.ListAdapter;

import com.selbero.azimov.controllers.AdController;
import com.selbero.azimov.interfaces.AdControllerObserver;
import com.selbero.azimov.view.emptyview.EmptyView;

/**
 * The app's list view, which can show rotating ad banners of a page in a header.
 * It hands back its own adapter (not the header wrapper), scrolls to
 * an item by its adapter position, and attaches its empty view next to itself when the empty
 * view has no parent yet. The empty state tells whether the list is loading (1) or loaded (0):
 * while it loads, the empty message is not shown.
 *
 * @param <T> the adapter type
 */
public class AzimovListViewWithAd<T extends ListAdapter> extends AzimovListView implements AdControllerObserver {

    public static final int EMPTY_STATE_LOADED = 0;
    public static final int EMPTY_STATE_LOADING = 1;

    private View mEmptyView;
    private int mEmptyState = EMPTY_STATE_LOADED;
    private AdController mAdController;
    private ImageSwitcher mAdSwitcher;

    public AzimovListViewWithAd(Context context) {
        super(context);
    }

    public AzimovListViewWithAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AzimovListViewWithAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getAdapter() {
        ListAdapter adapter = super.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (T) adapter;
    }

    @Override
    public void setEmptyView(View emptyView) {
        if (mEmptyView != null && mEmptyView != emptyView && getParent() instanceof ViewGroup
                && mEmptyView.getParent() == getParent()) {
            ((ViewGroup) getParent()).removeView(mEmptyView);
        }
        mEmptyView = emptyView;
        if (emptyView != null && emptyView.getParent() == null && getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            parent.addView(emptyView, parent.indexOfChild(this) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setEmptyState(mEmptyState);
    }

    /**
     * @param emptyState {@link #EMPTY_STATE_LOADING} or {@link #EMPTY_STATE_LOADED}
     */
    public void setEmptyState(int emptyState) {
        mEmptyState = emptyState;
        if (mEmptyView instanceof EmptyView) {
            ((EmptyView) mEmptyView).setState(emptyState == EMPTY_STATE_LOADING ? EmptyView.STATE_LOADING : EmptyView.STATE_EMPTY);
            super.setEmptyView(mEmptyView);
        } else if (emptyState == EMPTY_STATE_LOADING) {
            super.setEmptyView(null);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            setVisibility(View.VISIBLE);
        } else {
            super.setEmptyView(mEmptyView);
        }
    }

    /**
     * Scrolls so the item at the given adapter position is at the top.
     */
    public void scrollToItem(int position) {
        setSelection(position + getHeaderViewsCount());
    }

    /**
     * @return the adapter position of the first visible item
     */
    public int getFirstVisibleItem() {
        return Math.max(0, getFirstVisiblePosition() - getHeaderViewsCount());
    }

    /**
     * Adds a header view that cannot be selected.
     */
    public void addNonSelectableHeader(View header) {
        addHeaderView(header, null, false);
    }

    /**
     * Shows the ad banners of the given page in a header of the list.
     */
    public void showAdsFor(AdController.Page page) {
        if (mAdController != null) {
            mAdController.stopAds();
        }
        if (mAdSwitcher == null) {
            mAdSwitcher = new ImageSwitcher(getContext());
            addNonSelectableHeader(mAdSwitcher);
        }
        mAdController = new AdController(page, mAdSwitcher, this);
    }

    /**
     * Starts rotating the ad banners (after {@link #showAdsFor}).
     */
    public void startAds() {
        if (mAdController != null) {
            mAdController.startAds();
        }
    }

    @Override
    public void onNewAdShown(int height) {
        mAdSwitcher.setVisibility(height > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAdController != null) {
            mAdController.stopAds();
        }
        super.onDetachedFromWindow();
    }
}
