package com.selbero.azimov.fragments;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.map.AzimovSupportMapFragment;

/**
 * A map fragment driven by a {@link MapController}: the controller prepares the maps, sets the
 * overlay and gives the position and zoom the map is centred on.
 */
public abstract class BasicMapFragment extends AzimovSupportMapFragment {

	protected MapController mController;

	/**
	 * @return the controller of this map
	 */
	protected abstract MapController getController();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = getController();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mController.initMaps(getActivity());
		GoogleMap map = getMap();
		if (map != null) {
			mController.setOverlay(map);
		}
	}

	/**
	 * @return the position the map is centred on, or null if none is known
	 */
	protected LatLng getInitialMapPosition() {
		return mController.getMapPosition();
	}

	/**
	 * Centres the map on its initial position, at the controller's zoom level
	 */
	public void centerMap() {
		GoogleMap map = getMap();
		LatLng position = getInitialMapPosition();
		if (map != null && position != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, mController.getZoomLevel()));
		}
	}
}
