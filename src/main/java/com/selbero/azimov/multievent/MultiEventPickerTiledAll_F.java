/*
 * Tiled catalog screen with two sections, featured and all. Each section has its own row adapter,
 * appended to the merge adapter after the banner holder the base class adds.
 * `loadCatalogFromCache` queries the cache twice, with 1 for the featured cursor and 0 for the all
 * cursor. For each query it records a loader id as pending and submits a `TileLoader` to the
 * shared executor. Results arrive through `onCompleted` on the handler's thread. It swaps the rows
 * into the matching adapter and marks the load successful once no ids remain pending. An
 * `onFailed` call from either loader marks the load failed.
 */
package com.selbero.azimov.multievent;

import android.content.Context;
import android.database.Cursor;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class MultiEventPickerTiledAll_F extends MultiEventPickerTiledBase_F implements MultiEventPickerTiledBase_F.TileLoader.TileLoaderListener {

    private final static String TAG = MultiEventPickerTiledAll_F.class.toString();

    /**
     * Each id is added just before its task is submitted. The list therefore stays non-empty until
     * every submitted loader has reported success.
     */
    private List<Integer> pendingLoaders = Collections.synchronizedList(new ArrayList<Integer>());
    private TiledPidAdapter mUnfeaturedAdapter;
    private TiledPidAdapter mFeaturedAdapter;

    /**
     * These ids route a loader's result to the right adapter in `onCompleted`.
     */
    private static final int TILE_LOADER_FEATURED = 0;
    private static final int TILE_LOADER_ALL = 1;


    @Override
    public void customizeAdapters(Context context, MergeAdapter adapter) {
        // The base adds the banner holder first, then featured and all are appended. That is the
        // on-screen order.
        super.customizeAdapters(context, adapter);
        mFeaturedAdapter = getFeaturedAdapter(context);
        adapter.addAdapter(mFeaturedAdapter);
        mUnfeaturedAdapter = getUnfeaturedAdapter(context);
        adapter.addAdapter(mUnfeaturedAdapter);
    }

    /**
     * Created once and reused, so `onCompleted` updates the same instance that sits in the merge
     * adapter.
     */
    private TiledPidAdapter getUnfeaturedAdapter(Context context) {
        if (mUnfeaturedAdapter == null) {
            mUnfeaturedAdapter = new TiledPidAdapter(context, new ArrayList<TileRow>(), getDefaultTileHeight(), getTileWidth());
        }

        return mUnfeaturedAdapter;
    }

    private TiledPidAdapter getFeaturedAdapter(Context context) {
        if (mFeaturedAdapter == null) {
            mFeaturedAdapter = new TiledPidAdapter(context, new ArrayList<TileRow>(), getDefaultTileHeight(), getTileWidth());
        }

        return mFeaturedAdapter;
    }

    @Override
    public void loadCatalogFromCache(Context context) {

        try {
            // The state is set before submission so that the status indicator shows progress until
            // a loader reports.
            mLoadState = State.LOADING;

            // The cursor is not closed here; the `TileLoader` closes it after reading every row.
            Cursor featuredPids = CachePidTable.getInstance(context).getCachedPidsAllCategories(context, 1);
            pendingLoaders.add(TILE_LOADER_FEATURED);
            String featuredTitle = Settings.getString("SEMANTICS_multi_event_featured_header", R.string.multievent_catalog_header_featured);
            // The orientation is captured now. It fixes whether the rows hold one or two tiles.
            mExecutor.execute(new TileLoader(TILE_LOADER_FEATURED, featuredTitle, featuredPids, getOrientation(), mHandler, MultiEventPickerTiledAll_F.this, mOnPidSelectedListener));

            Cursor allPids = CachePidTable.getInstance(context).getCachedPidsAllCategories(context, 0);
            pendingLoaders.add(TILE_LOADER_ALL);
            String allTitle = Settings.getString("SEMANTICS_multi_event_all_header", R.string.all);
            mExecutor.execute(new TileLoader(TILE_LOADER_ALL, allTitle, allPids, getOrientation(), mHandler, MultiEventPickerTiledAll_F.this, mOnPidSelectedListener));

        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Unable to submit tasks to executor");
        }
    }

    @Override
    public void onCompleted(int id, List<TileRow> rows) {
        switch (id) {
            case TILE_LOADER_FEATURED:
                getFeaturedAdapter(getApplicationContext()).setRows(rows);
                break;
            case TILE_LOADER_ALL:
                getUnfeaturedAdapter(getApplicationContext()).setRows(rows);
                break;
        }

        // `indexOf` turns the boxed id into a position, because `remove(int)` on a list removes by
        // index and not by value. The id must still be pending, or `indexOf` returns -1 and
        // `remove` throws.
        pendingLoaders.remove(pendingLoaders.indexOf(id));

        // Example: featured completes first and the list still holds the all id, so the state
        // stays `LOADING`. When all completes, the list is empty and the state becomes `SUCCESS`.
        if (pendingLoaders.isEmpty()) {
            mLoadState = State.SUCCESS;
        }

        updateStatusIndicator();
    }

    @Override
    public void onFailed(int collectionId) {
        mLoadState = State.FAILED;
        updateStatusIndicator();
    }

}
