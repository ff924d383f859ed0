/*
 * Lists favorite venues by adding a VenueAdapter to the base merge adapter and loading it through
 * the base class's single loader, whose cursor comes from getCursorLoader. A FavoriteStatusChange
 * on the bus restarts that loader.
 */
package com.selbero.azimov.fragments;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * {@link ListFragment} for favorites display
 */
public class Favorites_VenuesList_F extends Favorites_List_F {

    @Subscribe
    public void onStatusChange(FavoriteStatusChange fSC) {
	refreshListAfterFavoriteChanged();
    }

    @Override
    public void initDataset() {
	super.initDataset();

	// init GA
	initGA();

	// adapter
	mAdapter = new VenueAdapter(this, mGAPageUri);
	mMergeAdapter.addAdapter(mAdapter);

	// loader
	setListShown(false);
	launchLoader();
    }

    @Override
    protected SqlCursorLoader getCursorLoader() {

	// The query combines the note-type filter from the "type" argument with the CSV of active
	// favorite venue serials.
	String[] types = getArguments().getStringArray("type");
	String venueSerials = VenueFavorites.getActiveVenuesSerialCSV();
	SqlCursorLoader loader = VenueFavorites.getVenuesForTypesCursorLoader(
		getActivity(), venueSerials, types);

	return loader;
    }

    @Override
    public CharSequence getTitle() {
	return "";
    }
}
