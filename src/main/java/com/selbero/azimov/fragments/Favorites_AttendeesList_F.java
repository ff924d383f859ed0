/*
 * Lists the attendees the user has favorited. It loads them with a cursor built from the active
 * favorite attendee serials and, when arguments are present, the tab's allowed types. The adapter
 * and loader are set up only when the attendee database exists; otherwise the empty view is shown.
 * Tapping a row posts a navigation request for that attendee.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;

public class Favorites_AttendeesList_F extends Favorites_List_F {
	
	@Subscribe
	public void onStatusChange(FavoriteStatusChange event) {
		// Any favorite change reloads the list so that removed or added attendees appear.
		refreshListAfterFavoriteChanged();
	}
	
	@Override
	protected SqlCursorLoader getCursorLoader() {
		final String favoritedAttendeesSerialCSV = AttendeeFavorites.getActiveAttendees();
		final Bundle bundle = getArguments();
		
		SqlCursorLoader attendeesCursorLoader;
		
		// Without arguments there is no type filter, and only the favorite serials restrict the
		// query.
		if (bundle != null) {
			final String[] types = bundle.getStringArray("type");
			attendeesCursorLoader = Attendee.getAttendeesCursorLoader(getActivity(), favoritedAttendeesSerialCSV, types);
		} else {
			attendeesCursorLoader = Attendee.getAttendeesCursorLoader(getActivity(), favoritedAttendeesSerialCSV);
		}
 
		return attendeesCursorLoader;
	}
	
	@Override
	public void initDataset() {
		super.initDataset();
		initGA(); // force init GA analytics
		
		final AttendeeApi attendeeAPI = AttendeeApi.getInstance();
		
		// Without the attendee database no adapter is added and no loader starts, so the list is
		// shown immediately with its empty view.
		if (attendeeAPI.isDBPresent(getApplicationContext())) {
			mAdapter = new AttendeeAdapter(getActivity(), new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The row tag holds the attendee serial, and only positive serials navigate.
					// The saved position subtracts header rows so it is relative to the adapter.
					long attendeeSerial = (Long) view.getTag();
					if (attendeeSerial > 0) {
						mCurCheckPosition = getListView().getPositionForView(view);
						mCurCheckPosition -= getListView().getHeaderViewsCount();
						
						ReplaceInfoUtil.post(new Attendee(attendeeSerial));
					}
				}
			});
			
			mMergeAdapter.addAdapter(mAdapter);
			
			// Launch loading
			setListShown(false);
			launchLoader();
		} else {
			setListShown(true);
			showEmptyView();
		}
	}
	
	@Override
	public CharSequence getTitle() {
		return Settings.getString("SEMANTICS_title_list_favorites_attendee",
				R.string.title_list_favorites_attendee);
	}
}
