package com.selbero.azimov.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * A map view inside a scroll view. While its scrolling is enabled it keeps the touches it gets
 * (so the map pans instead of the page scrolling); it runs a given task when its size changes.
 */
public class NestedScrollMap extends MapView {

    private boolean mScrollEnabled = false;
    private Runnable mOnSizeChangedRunnable;

    public NestedScrollMap(Context context) {
        super(context);
    }

    public NestedScrollMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    /**
     * @param runnable run after the next size changes, or null for none
     */
    public void setOnSizeChangedRunnable(Runnable runnable) {
        mOnSizeChangedRunnable = runnable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mScrollEnabled && getParent() != null) {
            int action = ev.getActionMasked();
            getParent().requestDisallowInterceptTouchEvent(
                    action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedRunnable != null) {
            post(mOnSizeChangedRunnable);
        }
    }
}
