package com.selbero.azimov.view.emptyview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The view a list shows when it has no rows. It holds one view per state and shows the view
 * of its current state: {@link #STATE_EMPTY} the empty message (added by EmptyViewBuilder),
 * {@link #STATE_LOADING} a progress spinner while the list loads.
 */
public class EmptyView extends FrameLayout {

    public static final int STATE_EMPTY = 0;
    public static final int STATE_LOADING = 1;

    private final SparseArray<View> mStateViews = new SparseArray<View>();
    private int mState = STATE_EMPTY;

    public EmptyView(Context context) {
        super(context);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        addView(STATE_LOADING, progressBar,
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Sets the view shown in the given state, replacing the previous one.
     */
    public void addView(int state, View view) {
        addView(state, view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void addView(int state, View view, LayoutParams params) {
        View previous = mStateViews.get(state);
        if (previous != null) {
            removeView(previous);
        }
        mStateViews.put(state, view);
        addView(view, params);
        view.setVisibility(state == mState ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the view of the given state and hides the others.
     */
    public void setState(int state) {
        mState = state;
        for (int i = 0; i < mStateViews.size(); i++) {
            mStateViews.valueAt(i).setVisibility(mStateViews.keyAt(i) == state ? View.VISIBLE : View.GONE);
        }
    }

    public int getState() {
        return mState;
    }
}
