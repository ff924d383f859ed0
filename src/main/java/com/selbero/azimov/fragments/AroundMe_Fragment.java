/*
 * Lists the venues whose serials BeaconService reports as in range. It reloads whenever a
 * range-change event arrives on the bus. Tapping a venue opens it on a tab taken from config. The
 * inherited map action item and header are turned off. When the list is empty, a switch is shown
 * that turns the beacon service on or off.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.pritelor.core.model.Product;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * Around Me Screen displays all Venues that are in a range of a beacon
 * 
 */
public class AroundMe_Fragment extends VenueList_Fragment {
	
	private CompoundButton mBeaconToggleBtn;
	
	/**
	 * Each range-change event reruns the loader, so the list follows the current set of in-range
	 * venues.
	 */
	@Subscribe
	public void onInRangeBeaconActionsChanged(BeaconService.OnInRangeBeaconActionsChanged onInRangeBeaconActionsChanged){
		launchLoader();
	}
	
	@Override
	protected boolean registerBusProviderOnResumeOnPause() {
		return true;
	}
	
	@Override
	protected SqlCursorLoader getCursorLoader() {
		final Context context = getApplicationContext();
		// The query uses the in-range serials read at the moment the loader is created.
		return Venue.getVenuesBySerials(context, BeaconService.getInRangeVenues());
	}
	
	
	@Override
	protected void onVenueClick(long venueSerial) {
		final Venue venue = new Venue(venueSerial);
		
		//Make sure the tab serial is correct based on local settings.
		Nav serialHolder = new Nav(venue);
		// The configured tab replaces whatever tab the Nav built from the venue would use.
		serialHolder.setTab(Settings.getString("CONFIG_around_me_venue_default_tab"));
		
		ReplaceInfoUtil.post(serialHolder);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_around_me, container, false);		
		// Called with the inflated view because getView is not yet set inside onCreateView.
		initEmptyView(v);
		return v;
	}
	

	@Override
	protected void addMapActionItem(Menu menu) {
		//empty so we don't actually display the map action item
	}
	
	@Override
	protected void initHeader() {
		//empty so we don't actually want to do this
	}
	
	@Override
	protected void initEmptyView(View v) {
		super.initEmptyView(v);
		
		mBeaconToggleBtn = (CompoundButton) v.findViewById(R.id.beacon_switch);
		mBeaconToggleBtn.setText(Settings.getString("SEMANTICS_around_me_toggle", R.string.around_me_venue_toggle));
		// Shows the user-enabled state as it is when the view is built.
		mBeaconToggleBtn.setChecked(BeaconService.isUserEnabled());
		mBeaconToggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CompoundButton toggles its state before calling the click listener, so isChecked
				// is already the new value.
				if(mBeaconToggleBtn.isChecked()){
					Product.getInstance().getBeaconService().enable();
				} else{
					Product.getInstance().getBeaconService().disable();
				}
			}
		});
		
		//hidden by default
		mBeaconToggleBtn.setVisibility(View.GONE);
	}
	
	@Override
	protected void toggleEmptyView(Cursor data) {
		super.toggleEmptyView(data);
		
		// Guards a call made before initEmptyView has found the switch. A null cursor or one with
		// 0 rows shows the switch, and 3 rows hide it.
		if(mBeaconToggleBtn != null){
			//only show beacon toggle when no venues are in range
			mBeaconToggleBtn.setVisibility((data == null || data.getCount() <= 0) ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public String getEmptyTitle() {
		return getString(R.string.around_me_venue_empty_title);
	}
	
	@Override
	public String getEmptySubtitle() {
		return null;
	}
	
	@Override
	public Drawable getEmptyPictureDrawable() {
		return getResources().getDrawable(R.drawable.networking_beacons);
	}
	
	
}
