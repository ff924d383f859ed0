package com.selbero.azimov.map;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The app's map fragment: tells its listener once its map is ready to be set up.
 */
public class AzimovSupportMapFragment extends SupportMapFragment {

    private OnMapFragmentAttachedListener mMapFragmentAttachedListener;

    public void setMapFragmentAttachedListener(OnMapFragmentAttachedListener listener) {
        mMapFragmentAttachedListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mMapFragmentAttachedListener != null) {
            mMapFragmentAttachedListener.onMapFragmentAttached();
        }
    }

    public interface OnMapFragmentAttachedListener {
        /**
         * Called when the fragment's map is ready
         */
        void onMapFragmentAttached();
    }
}
