/*
 * Supplies the map's initial camera position and zoom level from an area region received over the
 * event bus. Until the first region event arrives, an empty placeholder region answers the
 * getters. The controller is registered on the bus from onStart to onStop; each region event
 * received in that window replaces the stored region and tells the ready listener, so the map can
 * then read getMapPosition and getZoomLevel. The map setup and the other lifecycle methods do
 * nothing here.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.interfaces.AreaRegion;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.interfaces.MainMapView;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;
import com.selbero.azimov.model.AreaRegionImpl;
import com.selbero.azimov.model.EmptyRegionImpl;
import com.selbero.azimov.model.otto.BusProvider;

/**
 * Map controller used to set initial position of the map and zoom level
 *
 */
public class AreaMapController implements MapController, LifeCycleObserver {

    private Activity mActivity;
    /**
     * Starts as a placeholder so the position and zoom getters have a region to read before any
     * event arrives.
     */
    private AreaRegion mRegion = new EmptyRegionImpl();

    /**
     * Callback told each time a new region is stored, meaning the position and zoom can now be
     * read.
     */
    private final OnMapDataReadyListener mReadyListener;

    public AreaMapController(MainMapView mapView,
            OnMapDataReadyListener areaItemsReadyListener) {

        this.mReadyListener = areaItemsReadyListener;
    }


    /**
     * Every event replaces the stored region and fires the listener again, even when the same
     * region is posted twice.
     */
    @Subscribe
    public void onRegionChange(AreaRegionImpl region) {
        mRegion = region;

        // notify the data ready listener when we get the region
        mReadyListener.onDataReady();
    }

    @Override
    public LatLng getMapPosition() {
        // Both getters read the current region, so their values change as soon as a new region
        // event is handled.
        return mRegion.getLocation();
    }

    @Override
    public float getZoomLevel() {
        return mRegion.getInitZoom();
    }

    @Override
    public void initMaps(Activity activity) {

    }

    @Override
    public void setOverlay(GoogleMap map) {

    }

    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle stateToSave) {

    }

    @Override
    public void onStop() {
        // Unregistering here, paired with registering in onStart, limits region updates to the
        // visible period.
        BusProvider.unregister(this);
    }

    @Override
    public void onStart() {
        BusProvider.register(this);
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPress() { return false; }

}
