/*
 * Lists map regions in a dialog, filled from a cursor loaded through the LoaderManager.
 * initDataset titles the dialog, wraps a MapRegionAdapter in a MergeAdapter and starts the loader;
 * onLoadFinished then swaps the cursor into the adapter and shows the list. The click listener
 * given to the adapter dismisses the dialog.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.MapRegionAdapter;
import com.selbero.azimov.model.MapRegion;

public class MapRegionsList_F extends AzimovListDialog_F  implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Loader id; onCreateLoader builds a loader only for this id and returns null for any other.
     */
    private static final int LOADER_ADAPTER = 0;
    private MapRegionAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setPadding(10, 10, 10, 10);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        MergeAdapter mergeAdapter = new MergeAdapter();

        // The title comes from a setting, falling back to the maps string.
        getDialog().setTitle(Settings.getString("SEMANTICS_maps_floorplans_list", R.string.maps));

        // Starts with no cursor; onLoadFinished swaps one in when the loader delivers it.
        mAdapter = new MapRegionAdapter(getActivity(), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();
                    }
                }
        );

        mergeAdapter.addAdapter(mAdapter);
        setListAdapter(mergeAdapter);

        // initialize the data
        getLoaderManager().initLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ADAPTER:
                loader = MapRegion.getMapRegionsCursorLoader(getActivity());
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands the loaded cursor to the adapter, then shows the list now that it has data.
        mAdapter.swapCursor(data);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
