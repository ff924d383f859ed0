package com.selbero.azimov.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView inside a SwipeRefreshLayout: pulling the list down asks for a refresh.
 * The empty view, when it has no parent, is shown next to the list.
 */
public class SwipeRefreshListView extends SwipeRefreshLayout {

    private final ListView mListView;
    private boolean mDisabled = false;

    public SwipeRefreshListView(Context context) {
        this(context, null);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListView = new AzimovListView(context);
        mListView.setId(android.R.id.list);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return mListView;
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void setEmptyView(View emptyView) {
        if (emptyView != null && emptyView.getParent() == null && getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            parent.addView(emptyView, parent.indexOfChild(this) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mListView.setEmptyView(emptyView);
    }

    public int getCount() {
        return mListView.getCount();
    }

    public void setSelection(int position) {
        mListView.setSelection(position);
    }

    /**
     * @param disabled true to turn pull-to-refresh off
     */
    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        setEnabled(!disabled);
        if (disabled) {
            setRefreshing(false);
        }
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Pull to refresh only when the list is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp() {
        return mListView.getChildCount() > 0
                && (mListView.getFirstVisiblePosition() > 0
                || mListView.getChildAt(0).getTop() < mListView.getPaddingTop());
    }
}
