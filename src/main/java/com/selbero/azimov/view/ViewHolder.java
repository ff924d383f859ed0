package com.selbero.azimov.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Holds the views of a list row by id, so bindView does not search the row each time.
 * The id is the serial of the object the row currently shows.
 */
public class ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<View>();

    private volatile int mId;

    public void put(int viewId, View view) {
        mViews.put(viewId, view);
    }

    public View getView(int viewId) {
        return mViews.get(viewId);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
