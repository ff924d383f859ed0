package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * List of indexes (speakers, exhibitors...), all of them or those of a category
 */
public class IndexList_Fragment extends DualPaneList_F {

    private static final String TAG = IndexList_Fragment.class.getSimpleName();

    protected long mIndexCategorySerial = -1;
    protected int mTopFilter = -1;
    protected boolean mAllLeaves;

    @Subscribe
    public void onFavoriteChanged(FavoriteStatusChange favoriteStatusChange) {
        DataObject dataObject = favoriteStatusChange.mDataObject;
        if (dataObject != null && dataObject.isType(Index.TYPE) && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Override
    public void initDataset() {
        super.initDataset();

        Nav nav = getNavFromArgs();
        if (nav != null) {
            // Get the category
            String category = nav.getCategory();
            if (!TextUtils.isEmpty(category)) {
                mIndexCategorySerial = Long.parseLong(category);
            }
            mTopFilter = nav.getTopFilter();
            mAllLeaves = nav.getAllLeaves();
        }

        initGA();
        initHeader();

        IndexWithSubtitlesAdapter adapter = new IndexWithSubtitlesAdapter(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                long indexSerial = (Long) view.getTag();
                if (indexSerial > 0) {
                    mCurCheckPosition = getListView().getPositionForView(view);
                    mCurCheckPosition -= getListView().getHeaderViewsCount();

                    ReplaceInfoUtil.post(new Index(indexSerial));
                }
            }
        }, mGAPageUri);
        adapter.setShowAutoHeader(Settings.getBoolean("CONFIG_index_list_show_auto_header", true));
        adapter.setShowScrollAlphaIndex(Settings.getBoolean("CONFIG_index_list_show_scroll_alpha_index", true));
        mAdapter = adapter;

        mMergeAdapter.addAdapter(mAdapter);

        setListShown(false);
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    protected void initHeader() {
        String categoryName;
        if (mIndexCategorySerial != -1) {
            categoryName = IndexCategory.getName(mIndexCategorySerial);
        } else {
            categoryName = getString(R.string.all);
        }

        if (!TextUtils.isEmpty(categoryName)) {
            if (Settings.getBoolean("CONFIG_enable_subcategory_list_headers", false)) {
                String parentCategoryName = null;
                long parentCategorySerial = IndexCategory.getParentSerial(mIndexCategorySerial);
                if (parentCategorySerial != 0) {
                    parentCategoryName = IndexCategory.getName(parentCategorySerial);
                }
                mMergeAdapter.addView(ViewUtil.makeListHeaderItem2Lines(getActivity(), categoryName, parentCategoryName));
            } else {
                mMergeAdapter.addView(ViewUtil.MakeSectionHeaderItem.with(getActivity(), categoryName).getView());
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader loader = null;
        switch (id) {
            case LOADER_ADAPTER:
                // event_type columns, each one is prefixed with the table name
                String[] orderBy = Settings.getString("CONFIG_index_list_order_by",
                        Index.FIELD_ORDER + "," + Index.FIELD_LASTNAME + " COLLATE NOCASE," + Index.FIELD_NAME + " COLLATE NOCASE").split(",");
                for (int i = 0; i < orderBy.length; i++) {
                    orderBy[i] = orderBy[i].trim();
                }
                loader = Index.indexesCursorLoader(getActivity(), mIndexCategorySerial, mTopFilter, mAllLeaves, orderBy);
                break;
        }
        return loader;
    }
}
