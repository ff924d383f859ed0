/*
 * Hosts the main map together with a region title label and a region selector label, exposing the
 * labels through MainMapView so a RegionController can work with them. After the activity is
 * created it finds the labels, centres the map fragment with id map, then creates the controller
 * and starts loading regions.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.controllers.RegionController;
import com.selbero.azimov.interfaces.MainMapView;

public class Main_Map_Fragment extends AzimovFragmentImpl implements MainMapView
{
    private TextView mTxtRegionTitle;
    private TextView mTxtRegionSelector;
    private RegionController mRegionController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The labels are found before the controller is created, so the getters already return
        // them when region loading starts.
        initViews();

        BasicMapFragment mapFragment = (BasicMapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.centerMap();

        mRegionController = new RegionController(this);
        mRegionController.loadRegions(getActivity());
    }

    private void initViews() {
        mTxtRegionTitle = (TextView) getView().findViewById(R.id.txt_area_title);
        mTxtRegionSelector = (TextView) getView().findViewById(R.id.txt_map_changer);
    }

    @Override
    public TextView getTxtMapRegionTitle() {
        return mTxtRegionTitle;
    }

    @Override
    public TextView getTxtMapRegionSelector() {
        return mTxtRegionSelector;
    }
}
