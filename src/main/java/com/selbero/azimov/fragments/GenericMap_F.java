/*
 * Centres a map on one venue whose serial comes from the arguments. initDataset finds the overlay
 * URL, loads the overlay for the venue's map region and adds markers on a background thread.
 * getMapRegionSerial maps the same serial to its region and returns 0 when no serial is given.
 * refreshMap is empty, so nothing reloads after setup.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;

import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;

public class GenericMap_F extends MapExtended_F {

	public static final String KEY_MAP_VENUE_SERIAL = "mapVenueSerial";

	// data
	protected Venue mVenue;

	@Override
	protected void refreshMap() {
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		super.initDataset(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null && extras.containsKey(KEY_MAP_VENUE_SERIAL)) {

			// mVenue is set before populateVenueMapMarkers runs, because that method does nothing
			// while mVenue is null.
			long venueSerial = getArguments().getLong(KEY_MAP_VENUE_SERIAL);
			String mapOverlayUrl = MapRegion.getOverlayUrlFromVenueSerial(getActivity(), venueSerial);
			mVenue = new Venue(venueSerial);

			setMapCenterAndZoom();
			populateOverlayFromVenueSerial(mapOverlayUrl, venueSerial);
			populateVenueMapMarkers();
		}
	}

	@Override
	protected long getMapRegionSerial() {
		// Stays 0 when the arguments carry no venue serial.
		long mapRegionSerial = 0;
		Bundle extras = getArguments();
		if (extras != null && extras.containsKey(KEY_MAP_VENUE_SERIAL)) {
			long venueSerial = getArguments().getLong(KEY_MAP_VENUE_SERIAL);
			mapRegionSerial = MapRegion.getMapRegionSerialFromVenueSerial(getActivity(), venueSerial);
		}

		return mapRegionSerial;
	}

	protected void populateOverlayFromVenueSerial(final String mapOverlayUrl, final long venueSerial) {

		long mapRegionSerial = MapRegion.getMapRegionSerialFromVenueSerial(getActivity(), venueSerial);
		populateOverlayFromMapRegionSerial(mapOverlayUrl, mapRegionSerial);
	}

	/**
	 * Populates the venue/point of interest layer of the map
	 */
	protected void populateVenueMapMarkers() {

		if (mVenue != null) {
			// Cursor queries run off the main thread, with a new thread on each call.
			new Thread(new Runnable() {
				@Override
				public void run() {

					// clear the markers
					clearMarkersCache();

					// check that the venue has subvenues
					Cursor subVenues = mVenue.subVenues(getApplicationContext());
					// A floor venue with subvenues gets one marker per subvenue, taking column 0
					// as the venue serial; otherwise the venue itself is marked. The cursor is
					// closed in both branches.
					if (subVenues != null && mVenue.isFloor(getApplicationContext())) {
						while (subVenues.moveToNext()) {
							Venue v = new Venue(subVenues.getLong(0));
							addVenueToOverlay(v);
						}
						subVenues.close();
					} else {
						if (subVenues != null) {
							subVenues.close();
						}
						addVenueToOverlay(mVenue);
					}

					// add any markers with a related venue
					Cursor venues = mVenue.relatedVenues(getApplicationContext());
					if (venues != null) {
						while (venues.moveToNext()) {
							Venue v = new Venue(venues.getLong(0));
							addVenueToOverlay(v);
						}
						venues.close();
					}

				}
			}).start();

		}
	}
}
