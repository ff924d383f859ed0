/*
 * Shows a list whose adapter, header and empty view all come from a controller that the subclass
 * supplies through createController. The controller is made in onCreate, before any view exists,
 * and the list view is looked up in onViewCreated. Only in onActivityCreated, and only if a view
 * exists, are the database attached, the controller registered as a lifecycle observer, the header
 * built, the adapter set and the empty view installed. The fragment reports itself as placed in
 * the master pane.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.TagFragmentController;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.view.AzimovListViewWithAd;

/**
 * A basic tag matching fragment.
 */
public abstract class AbsTagList_Fragment extends AzimovFragmentImpl {

    /**
     * Null until onViewCreated; onActivityCreated and initEmptyView use it, so they must run after
     * the view is created.
     */
    protected AzimovListViewWithAd<BaseAdapter> mListViewMatches;

    protected TagFragmentController mController;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_matches, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists so it is ready when onActivityCreated wires the header,
        // adapter and empty view.
        mController = createController();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast is unchecked: the layout's lv_matches view must be an AzimovListViewWithAd, or
        // a ClassCastException is thrown here.
        mListViewMatches = (AzimovListViewWithAd<BaseAdapter>) getView().findViewById(R.id.lv_matches);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no view, all the wiring below is skipped and the list keeps no adapter, header or
        // empty view.
        if (getView() != null) {
            // Init the database
            AttendeeApi.getInstance().attachDB(Controller.getContext(), false);

            // Add lifecycle observer
            addLifeCycleObserver(mController);

            // Init header
            initHeader();

            // Set Adapter
            mListViewMatches.setAdapter(mController.getAdapter());

            // Empty view
            initEmptyView();
        }
    }

    /**
     * Init the header.
     */
    protected void initHeader() {
        ViewGroup headerContainer = (ViewGroup) getView().findViewById(R.id.layout_header);
        // The header's content comes entirely from the controller, which fills the given
        // container.
        mController.createHeaderView(headerContainer);
    }

    protected void initEmptyView() {
        View emptyView = mController.createEmptyView();
        // The list shows this view in place of its rows whenever the controller's adapter is
        // empty.
        mListViewMatches.setEmptyView(emptyView);
    }


    /**
     * @return the tag controller impl
     */
    protected abstract TagFragmentController createController();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy; any later use of mController in this instance throws
        // NullPointerException, since only onCreate sets it again.
        mController = null;
        super.onDestroy();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.MASTER;
    }
}
