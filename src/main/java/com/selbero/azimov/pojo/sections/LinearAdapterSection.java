package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * A section listing the rows of a {@link RowAdapter} in a vertical layout; the rows
 * come from the section's loader.
 */
public abstract class LinearAdapterSection extends DetailsSectionImpl {

    private RowAdapter mAdapter;

    private LinearLayout mLayout;

    public LinearAdapterSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    /**
     * @return the adapter building the rows
     */
    protected abstract RowAdapter getRowAdapter();

    @Override
    protected View initView() {
        mLayout = new LinearLayout(getContext());
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mAdapter = getRowAdapter();
        mDetailsView.getLoaderManager().initLoader(getId(), null, getLoaderCallback() != null ? getLoaderCallback() : this);
        return mLayout;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter == null || mLayout == null) {
            return;
        }
        mAdapter.swapCursor(cursor);
        mLayout.removeAllViews();
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            mLayout.addView(mAdapter.getView(i, null, mLayout));
        }
        mLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        super.onRefresh();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Load the rows again
     */
    @Override
    public void onRefresh() {
        if (mLayout != null) {
            mDetailsView.getLoaderManager().restartLoader(getId(), null,
                    getLoaderCallback() != null ? getLoaderCallback() : this);
        }
    }
}
