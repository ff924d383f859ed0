/*
 * Shows a list inside a dialog fragment: it inflates a checkable list layout, styles the list once
 * the activity exists, and detaches the adapter when the view is destroyed. setListShown switches
 * between a progress view and the list, and subclasses supply the adapter through setListAdapter.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.util.ViewUtil;

public abstract class AzimovListDialog_F extends AzimovDialog_F {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_listview_checkable, container, false);
    }

    public ListView getListView() {
        // Looks the list up in the fragment's root view each time, so it can only be called
        // between view creation and view destruction.
        return (ListView) getView().findViewById(android.R.id.list);
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Styling is applied only when the inflated layout contains android.R.id.list.
        if (getListView() != null) {
            ViewUtil.applyListStyle(getActivity(), getListView(), true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getListView() != null) {
            ListAdapter adapter = getListView().getAdapter();
            // Before the adapter is detached, image views are cleared only when the adapter is a
            // MergeAdapter that contains a RowAdapter.
            if (adapter instanceof MergeAdapter) {
                MergeAdapter mergeAdapter = (MergeAdapter) adapter;
                for (int i = 0; i < mergeAdapter.getCount(); i++) {
                    ListAdapter mergedAdapter = mergeAdapter.getAdapter(i);
                    if (mergedAdapter instanceof RowAdapter) {
                        // only the first RowAdapter is cleared
                        ((RowAdapter) mergedAdapter).clearImageViews();
                        break;
                    }
                }
            }
            // Setting the adapter to null lets the list release the adapter and any views it still
            // holds.
            setListAdapter(null);
        }
    }

    public void setEmptyText() {
    }

    public void setListShown(boolean shown) {
        View progressBar = getView().findViewById(R.id.empty_progress);
        View emptyListView = getView().findViewById(android.R.id.list);
        // Does nothing unless both the progress view and the list are in the layout. With false,
        // the list is hidden and the progress view shown; with true, the reverse.
        if (progressBar != null && emptyListView != null) {
            if (!shown) {
                emptyListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                emptyListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
