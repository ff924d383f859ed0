package com.selbero.azimov.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.adapter.MapRegionAdapter;
import com.selbero.azimov.interfaces.MainMapView;
import com.selbero.azimov.model.AreaRegionImpl;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Util;

/**
 * Map regions of a map screen: shows the name of the current region, lets the user pick
 * another one when there are several, and posts the current region's position and zoom on the
 * bus as an {@link AreaRegionImpl}.
 */
public class RegionController {

    private static final String TAG = RegionController.class.getSimpleName();

    private final MainMapView mMapView;

    public RegionController(MainMapView mapView) {
        mMapView = mapView;
    }

    public void loadRegions(final Activity activity) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final long serial = MapRegion.getCurrentMapRegionSerial(activity);
                final String title = MapRegion.getCurrentMapRegionNameSubtitle(activity);
                final int count = MapRegion.getCount(activity);
                AreaRegionImpl region = null;
                Cursor cursor = MapRegion.getMapRegionCursor(activity, serial);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        region = new AreaRegionImpl(new LatLng(cursor.getDouble(MapRegion.GPS_LAT_INDEX),
                                cursor.getDouble(MapRegion.GPS_LNG_INDEX)), cursor.getFloat(MapRegion.GPS_ZOOM_LEVEL));
                    }
                    cursor.close();
                }

                Util.runOnUiThread(activity, new Runnable() {

                    @Override
                    public void run() {
                        showRegion(activity, title, count > 1);
                    }
                });
                if (region != null) {
                    BusProvider.post(region);
                }
            }
        }).start();
    }

    private void showRegion(final Activity activity, String title, boolean canChange) {
        if (mMapView.getTxtMapRegionTitle() != null) {
            mMapView.getTxtMapRegionTitle().setText(title);
        }
        View selector = mMapView.getTxtMapRegionSelector();
        if (selector != null) {
            selector.setVisibility(canChange ? View.VISIBLE : View.GONE);
            selector.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showRegionPicker(activity);
                }
            });
        }
    }

    /**
     * List of the regions; picking one makes it current and shows it
     */
    private void showRegionPicker(final Activity activity) {
        final AlertDialog[] dialog = new AlertDialog[1];
        MapRegionAdapter adapter = new MapRegionAdapter(activity, MapRegion.getMapRegionsCursor(),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog[0] != null) {
                            dialog[0].dismiss();
                        }
                        loadRegions(activity);
                    }
                });
        dialog[0] = new AlertDialog.Builder(activity)
                .setAdapter(adapter, null)
                .create();
        dialog[0].show();
    }
}
