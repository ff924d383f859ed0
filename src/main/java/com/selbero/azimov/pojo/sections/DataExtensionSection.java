package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * Section listing the data extensions of the row's key with a {@link DataExtensionAdapter},
 * which draws them in the row's style and acts on a tap (opens the page, composes, dials...)
 */
public class DataExtensionSection extends LinearAdapterSection {

    public DataExtensionSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mDataObject.getDataExtensionsByKeyCursorLoader(mDataExtensionKey);
    }

    @Override
    protected RowAdapter getRowAdapter() {
        RowAdapter adapter = new DataExtensionAdapter(getActivity(), null, "", getStyle(), false, getGAString(),
                mDataExtensionKey, mStyleOptions, mDataObject);
        adapter.setUseDetailsTheme();
        return adapter;
    }

    /**
     * Not attached when the object has no data extension of the key
     */
    @Override
    public Status getStatus() {
        return TextUtils.isEmpty(mDataExtensionKey) || TextUtils.isEmpty(mDataObject.getDataExtensionByKey(mDataExtensionKey))
                ? Status.NOT_ATTACHED : super.getStatus();
    }
}
