package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.MultiEventPickerCategory_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.multievent.PidCursorAdapter;
import com.selbero.azimov.services.LocationService;

/**
 * Fragment that shows the cached events of one catalogue category (all events for category -1) in
 * one order: a page of {@link MultiEventPickerCategory_Activity}.
 */
public class MultiEventPickerCategory_F extends AbsMultiEventPicker_F {

    public static final String EXTRA_SORT = "EXTRA_SORT";

    protected PidCursorAdapter mPidCursorAdapter;

    /**
     * New instance.
     */
    public static MultiEventPickerCategory_F newInstance(int category, CachePidTable.SORT sort) {
        Bundle b = new Bundle();
        b.putInt(MultiEventPickerCategory_Activity.EXTRA_CATEGORY, category);
        b.putSerializable(EXTRA_SORT, sort);

        MultiEventPickerCategory_F f = new MultiEventPickerCategory_F();
        f.setArguments(b);

        return f;
    }

    @Override
    public void customizeAdapters(Context context, MergeAdapter adapter) {
        mPidCursorAdapter = new PidCursorAdapter(context, R.layout.row_2lines, null, onPidClickListener);
        adapter.addAdapter(mPidCursorAdapter);
    }

    /**
     * Load data into the Adapter from the database Cache; the distance order waits for the device's location
     *
     * @param context the {@link android.content.Context} of the caller
     */
    @Override
    public void loadCatalogFromCache(Context context) {

        if (!isDetached()) {

            CachePidTable.SORT sort = (CachePidTable.SORT) getArguments().getSerializable(EXTRA_SORT);
            Location location = new LocationService(context).location();
            if (sort == CachePidTable.SORT.DISTANCE && location == null) {
                mLoadState = State.LOC_WAIT;
                updateStatusIndicator();
                return;
            }

            Cursor cursor = CachePidTable.getInstance(context).getCachedPidsInCategory(
                    getArguments().getInt(MultiEventPickerCategory_Activity.EXTRA_CATEGORY, -1), sort, location);
            mPidCursorAdapter.swapCursor(cursor);
            mLoadState = cursor.getCount() <= 0 ? State.EMPTY : State.SUCCESS;
            updateStatusIndicator();
        }
    }

    @Override
    public void refreshCache(final Context context, final String response) {
        // this is a no-op: the pages list the catalogue that the main picker keeps in the cache
    }
}
