/*
 * Lists favorited events of the tab's allowed types, ordered by date, with day section headers and
 * reminder info. After a normal load the list scrolls to the row for the current time. Loads
 * triggered by favorite, reminder or calendar changes keep the scroll position. The
 * mScrollToCurrentHour flag carries that choice from the event handler to onLoadFinished.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.pojo.OnEventCalendarChanged;
import com.selbero.azimov.pojo.OnEventReminderChanged;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.SqlCursorLoader;

public class Favorites_EventsList_F extends Favorites_List_F {

	/**
	 * Cleared by refreshListAfterFavoriteChanged and set back to true in onLoadFinished, so
	 * exactly one load skips the auto-scroll.
	 */
	protected boolean mScrollToCurrentHour = true;
	
	protected View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			//Check for header
			long eventSerial = EventAdapter.getEventSerialFromViewTag(view);
			// The serial read from the tag must be positive; rows without one, such as headers,
			// are ignored. The saved position excludes list header views.
			if (eventSerial > 0) {
				mCurCheckPosition = getListView().getPositionForView(view);
				mCurCheckPosition -= getListView().getHeaderViewsCount();
				final Event e = new Event(eventSerial);
				e.openDetails();
			}			
		}
	};
	
	@Subscribe
	public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged event) {
		// A registration change only redraws existing rows from the current cursor and does not
		// reload.
		mAdapter.notifyDataSetChanged();
	}
	
	@Subscribe
	public void onStatusChange(FavoriteStatusChange event) {
		refreshListAfterFavoriteChanged();
	}
	
	@Subscribe
	public void onReminderChange(OnEventReminderChanged event) {
		// refresh adapter to display changed reminder info
		refreshListAfterFavoriteChanged();
	}
	
	@Subscribe
	public void onCalendarChange(OnEventCalendarChanged event) {
		// refresh adapter to display changed calendar info
		refreshListAfterFavoriteChanged();
	}
	
	@Override
	protected void refreshListAfterFavoriteChanged() {
        mScrollToCurrentHour = false;
        super.refreshListAfterFavoriteChanged();
	}
	
	@Override
	protected void initListView() {
		super.initListView();
		// Divider height is set to zero, so rows are drawn without list dividers.
		getListView().setDividerHeight(0);
	}
	
	@Override
	public void initDataset() {
		super.initDataset();
		initGA(); // force init GA analytics
		
		// The header is added to the merge adapter before the events adapter, so its rows come
		// first in the list.
		initHeader(mMergeAdapter);
		
		mAdapter = FavoritesEventsAdapter.newInstance(this, null, mOnItemClickListener, mGAPageUri);
		
		((FavoritesEventsAdapter) mAdapter).setShowReminders();
		((FavoritesEventsAdapter) mAdapter).setShowDaySectionHeader(true);
		((FavoritesEventsAdapter) mAdapter).setUseDateTimeFormat(
		        false);
				
		mMergeAdapter.addAdapter(mAdapter);
		
		// Launch loading
		setListShown(false);
		launchLoader();
	}
	
	// Hook for subclasses to add a list header
	protected void initHeader(MergeAdapter mergeAdapter) {
	}
	
	@Override
	protected SqlCursorLoader getCursorLoader() {
		// Arguments with "type" are required here; the pager adapter always sets them.
		final String[] types = getArguments().getStringArray("type");
		return EventFavorites.getEventsOrderForTypeByDateCursorLoader(getActivity(), types);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		// The offset is the merged count minus the events count, which is the number of header
		// rows. For example, with 1 header row and 20 events a current-time position of 5 selects
		// list row 6.
		if(mScrollToCurrentHour)
			setSelection(Event.getPositionOfCurrentTime(data) + getListView().getAdapter().getCount() - mAdapter.getCount());
		else
		    mScrollToCurrentHour = true;
		
		// The list is shown with animation only while resumed; otherwise it appears without
		// animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		super.onLoadFinished(loader, data);
	}
	
	@Override
	public CharSequence getTitle() {
		return "";
	}
	
}
