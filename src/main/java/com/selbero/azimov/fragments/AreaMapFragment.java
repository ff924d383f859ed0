/*
 * Shows the area map using an AreaMapController whose start and stop follow the fragment's onStart
 * and onStop. It uses no region title views or pin callbacks. When the base class gives no initial
 * camera position, the device's current location is used.
 */
package com.selbero.azimov.fragments;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.controllers.AreaMapController;
import com.selbero.azimov.interfaces.MainMapView;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;

/**
 * Class used to display the Area Map Screen
 * 
 * 
 */
public class AreaMapFragment extends BasicMapFragment implements MainMapView {
	
	
	@Override
	protected MapController getController() {
		// A new controller is built on every call, with both data callbacks left empty.
		return new AreaMapController(this, new OnMapDataReadyListener() {
			@Override
			public void onPinReady(MarkerOptions markerOptions, long serial) {
				//NOT USED
			}
			
			@Override
			public void onDataReady() {
				//NOT USED
			}
		});
	}
	
	@Override
	public TextView getTxtMapRegionTitle() {
		//NOT USED
		return null;
	}

	@Override
	public TextView getTxtMapRegionSelector() {
		//NOT USED
		return null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		((AreaMapController)mController).onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		((AreaMapController)mController).onStop();
	}
	
	@Override
	protected LatLng getInitialMapPosition(){
		LatLng initialPosition = super.getInitialMapPosition();
		// Falls back to the device location only when the base gives null and a location fix
		// exists; if neither is available, null is returned.
		if(initialPosition == null && getMap().getMyLocation() != null){
            double lat = getMap().getMyLocation().getLatitude();
            double lng = getMap().getMyLocation().getLongitude();
            initialPosition = new LatLng(lat, lng);
		}
		
		return initialPosition;
	}

}
