/*
 * Shows search results as one list: a MergeAdapter holds one adapter per event group, one per
 * index group, one for venues and one for attendees, and settings switch each kind on or off. Each
 * adapter is paired with a loader id from a numeric band. restartLoaders starts one loader per
 * adapter with the search arguments. createLoader turns the id back into a query, and
 * onLoadFinished turns it back into the adapter, setting a header with the result count before
 * swapping in the cursor. restartLoaders reads the group-name arrays that initMergeAdapter fills,
 * so the adapters must be built first. The fragment listens on the event bus between onStart and
 * onStop.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Search;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.voting.VotingConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class to display the list of search results for events, indexes, venues
 * and attendees
 * 
 */
public class Search_List_F extends AbsSearchList_F {

	/**
	 * Stores the serial on the new instance and in its arguments; onViewCreated reads it back from
	 * the arguments, so the value is still there when the framework re-creates the fragment
	 * through the no-argument constructor.
	 */
	public static Search_List_F getInstance(final int topFilterSerial) {
		final Search_List_F instance = new Search_List_F();
		instance.mTopFilterSerial = topFilterSerial;
		final Bundle args = new Bundle();
		args.putInt(ARG_TOP_FILTER_SERIAL, topFilterSerial);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Redraws every event section when the registration state changes; nothing happens while
	 * mEventsAdapters is still null, which is always the case when event search is disabled.
	 */
	@Subscribe
	public void onRegistrationStateChanged(final RegistrationSession.OnRegistrationStateChanged onRegistrationStateChanged) {

		if (mEventsAdapters != null && !mEventsAdapters.isEmpty()) {
			for (final BaseAdapter adapter : mEventsAdapters) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	@Subscribe
	public void onSearchTextAvailable(final SearchTextAvailable textAvailable) {
		onSearchTextAvailableAbs(textAvailable);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		if (args != null) {
			// Falls back to -1 when the argument is absent, which matches the field's default; it
			// is restored before the superclass setup runs.
			mTopFilterSerial = args.getInt(ARG_TOP_FILTER_SERIAL, -1);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void initMergeAdapter(final MergeAdapter mergeAdapter) {

		// Each flag defaults to true when the setting is missing, and the order of the calls below
		// fixes the section order in the list: events, indexes, venues, attendees.
		final boolean eventSearchEnabled = Settings.getBoolean("CONFIG_enable_event_search", true);
		final boolean indexSearchEnabled = Settings.getBoolean("CONFIG_enable_index_search", true);
		final boolean venueSearchEnabled = Settings.getBoolean("CONFIG_enable_venue_search", true);
		final boolean attendeeSearchEnabled = isAttendeeSearchEnabled();

		// init the events adapter, if enabled
		if (eventSearchEnabled) {
			initEventSearch(mergeAdapter);
		}

		// init the index adapter, if enabled
		if (indexSearchEnabled) {
			initIndexSearch(mergeAdapter);
		}

		// init the venues adapter, if enabled
		if (venueSearchEnabled) {
			initVenueSearch(mergeAdapter);
		}

		// init the attendee adapter, if enabled
		if (attendeeSearchEnabled) {
			initAttendeeSearch(mergeAdapter);
		}
	}

	private boolean isAttendeeSearchEnabled() {

		final boolean attendeeSearchEnabled = Settings.getBoolean("CONFIG_enable_attendee_search",
				true);

		// Attendee search also needs the attendee database to be present, so the result can change
		// between adapter setup and a later restartLoaders call.
		return attendeeSearchEnabled && AttendeeApi.getInstance().isDBPresent(getApplicationContext());
	}

	private void initAttendeeSearch(final MergeAdapter mergeAdapter) {
		mAttendeeAdapter = new AttendeeAdapter(getActivity());
		mergeAdapter.addAdapter(mAttendeeAdapter);
	}

	protected void initVenueSearch(final MergeAdapter mergeAdapter) {
		mVenuesAdapter = new VenueAdapter(this, this.mGAPageUri);
		mVenuesAdapter.setSectionIndexerEnabled(false);
		mergeAdapter.addAdapter(mVenuesAdapter);
	}

	protected void initIndexSearch(final MergeAdapter mergeAdapter) {
		if (Settings.getBoolean("CONFIG_search_show_event_type_category", false)) {
			mIndexesGroupNames = Index.groupNames(getActivity());
		} else {
			mIndexesGroupNames = null;
		}

		if (mIndexesGroupNames == null || mIndexesGroupNames.length == 0) {
			// Falls back to a single group whose header label comes from the settings, either when
			// grouping is off or when no group names are found; createLoader then passes a null
			// group, so that one loader is not filtered by group.
			mIndexesGroupNames = new String[] { Settings.getString("SEMANTICS_search_index_header_M", "") };
		}

		mIndexesAdapters = new ArrayList<IndexWithSubtitlesAdapter>(mIndexesGroupNames.length);

		// Builds one adapter per group name; the adapter at position i is filled by loader
		// LOADER_INDEXES_ADAPTER + i.
		for (int i = 0; i < mIndexesGroupNames.length; i++) {
			final IndexWithSubtitlesAdapter indexAdapter = new IndexWithSubtitlesAdapter(getActivity(), true, mGAPageUri);
			indexAdapter.setSectionIndexerEnabled(false);
			mIndexesAdapters.add(indexAdapter);
			mergeAdapter.addAdapter(indexAdapter);
		}
	}

	/**
	 * Init the event search adapters, one per event group
	 */
	private void initEventSearch(final MergeAdapter mergeAdapter) {

		final boolean showEventCategory = Settings.getBoolean("CONFIG_search_show_event_category", false);
		if (showEventCategory) {
			mEventsGroupNames = Event.groupNames(getActivity());
		} else {
			mEventsGroupNames = null;
		}

		if (mEventsGroupNames == null || mEventsGroupNames.length == 0) {
			mEventsGroupNames = new String[] { Settings.getString("SEMANTICS_search_event_header_M", "") };
		}

		mEventsAdapters = new ArrayList<EventAdapter>(mEventsGroupNames.length);

		for (int i = 0; i < mEventsGroupNames.length; i++) {
			// prepare the custom click listener that opens the event details
			final View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// Reads the event serial stored in the clicked row's view tag and opens that
					// event's details.
					final long eventSerial = EventAdapter.getEventSerialFromViewTag(view);
					final Event event = new Event(eventSerial);
					event.openDetails();
				}
			};

			final EventAdapter eventAdapter = EventAdapter.newInstance(getActivity(), null, listener, this.mGAPageUri);
			eventAdapter.setUseDateTimeFormat(true);
			eventAdapter.setShowMainHeader(true);
			eventAdapter.setSectionIndexerEnabled(false);
			mEventsAdapters.add(eventAdapter);
			mergeAdapter.addAdapter(eventAdapter);
		}

	}

	@Override
	protected int getMinSearchChars() {
		// Defaults to 2 characters when the setting is missing.
		return Settings.getInt("CONFIG_search_min_char", 2);
	}

	@Override
	protected void restartLoaders(final Bundle args) {

		if (Settings.getBoolean("CONFIG_enable_event_search", true)) {
			// Event loaders get ids 100, 101, … in the same order as mEventsGroupNames, so each
			// result reaches the matching adapter.
			for (int i = 0; i < mEventsGroupNames.length; i++) {
				getLoaderManager().restartLoader(LOADER_EVENTS_ADAPTER + i, args, this);
			}
		}

		if (Settings.getBoolean("CONFIG_enable_venue_search", true)) {
			getLoaderManager().restartLoader(LOADER_VENUES_ADAPTER, args, this);
		}

		if (Settings.getBoolean("CONFIG_enable_index_search", true)) {
			for (int i = 0; i < mIndexesGroupNames.length; i++) {
				getLoaderManager().restartLoader(LOADER_INDEXES_ADAPTER + i, args, this);
			}
		}

		// The null check covers the case where the attendee database shows up after the adapters
		// were built, when no attendee adapter exists yet.
		if (isAttendeeSearchEnabled() && mAttendeeAdapter != null) {
			getLoaderManager().restartLoader(LOADER_ATTENDEE_ADAPTER, args, this);
		}
	}

	@Override
	protected SqlCursorLoader createLoader(final int id, final String searchText) {

		SqlCursorLoader loader = null;

		// Empty search text gives an empty loader, which clears that section's rows.
		if (TextUtils.isEmpty(searchText)) {
			loader = SqlCursorLoader.emptyLoader(getApplicationContext());
		} else {

			// Event ids fill the range from 100 up to, but not including, 200.
			if (id >= LOADER_EVENTS_ADAPTER && id < LOADER_VENUES_ADAPTER) {

				String groupName = null;

				if (Settings.getBoolean("CONFIG_search_show_event_category", false)) {
					// For example, id 102 gives offset 2, which selects the third event group
					// name.
					final int groupNameEvent = id - LOADER_EVENTS_ADAPTER;
					groupName = mEventsGroupNames[groupNameEvent];
				}

				loader = Search.eventsLoader(getActivity(), searchText, this.mTopFilterSerial, groupName);

			} else if (id == LOADER_VENUES_ADAPTER) {

				// Venue search passes two empty strings and only the search text.
				loader = Search.venuesLoader(getActivity(), "", "", searchText);

			} else if (id == LOADER_ATTENDEE_ADAPTER) {

				loader = Attendee.searchAttendeesLoader(getApplicationContext(), searchText);

			} else if (id >= LOADER_INDEXES_ADAPTER) {

				// Reached for ids from 300 up, except 400, which the attendee branch above takes
				// first; if the checks were reordered, id 400 would be read as index group 100.
				String groupName = null;

				if (Settings.getBoolean("CONFIG_search_show_event_type_category", false)) {
					final int groupNameIndex = id - LOADER_INDEXES_ADAPTER;
					groupName = mIndexesGroupNames[groupNameIndex];
				}

				VotingConfiguration votingConfiguration = new VotingConfiguration();
				// When voting is disabled, the array stays empty; otherwise it holds a single
				// display type.
				String[] votingDetailsDisplayType = new String[] {};

				if (votingConfiguration.isVotingEnabled()) {
					votingDetailsDisplayType = new String[] { votingConfiguration.getVotingDetailsDisplayType() };
				}
				loader = Search.indexesLoader(getActivity(), searchText, mTopFilterSerial, groupName, votingDetailsDisplayType);
			}
		}

		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor data) {
		// Ignores results that arrive after the fragment has been detached.
		if (!isAdded()) {
			// do not handle data
			return;
		}

		if (data == null) {
			return;
		}

		final int id = cursorLoader.getId();

		if (id >= LOADER_EVENTS_ADAPTER && id < LOADER_VENUES_ADAPTER) {
			final int i = id - LOADER_EVENTS_ADAPTER;
			// The header combines the row count with the group name, and show-more is turned off
			// so the section lists all its results.
			mEventsAdapters.get(i).setMainHeaderTitle(getHeaderTitle(data.getCount(), mEventsGroupNames[i]));
			// force no more results link to be present
			mEventsAdapters.get(i).setEnableShowMore(false);
			mEventsAdapters.get(i).swapCursor(data);
		} else if (id == LOADER_VENUES_ADAPTER) {
			mVenuesAdapter.setHeader(getHeaderTitle(data.getCount(), Settings.getString("SEMANTICS_search_venue_header_M", "")));
			// force no more results link to be present
			mVenuesAdapter.setEnableShowMore(false);
			mVenuesAdapter.swapCursor(data);
		} else if (id == LOADER_ATTENDEE_ADAPTER) {
			mAttendeeAdapter.setHeader(getHeaderTitle(data.getCount(), Settings.getString("SEMANTICS_attendee_search_header")));
			mAttendeeAdapter.swapCursor(data);
		} else if (id >= LOADER_INDEXES_ADAPTER) {
			final int i = id - LOADER_INDEXES_ADAPTER;
			// Turns off the automatic header and sets the counted header in its place.
			mIndexesAdapters.get(i).setShowAutoHeader(false);
			mIndexesAdapters.get(i).setDefaultHeader(getHeaderTitle(data.getCount(), mIndexesGroupNames[i]));
			// force no more results link to be present
			mIndexesAdapters.get(i).setEnableShowMore(false);
			mIndexesAdapters.get(i).swapCursor(data);
		}

		// The superclass is called only after the section adapters hold their new cursors.
		super.onLoadFinished(cursorLoader, data);
	}

	@Override
	public void initGA() {

		// assign to text a prefix to reflect that is a search
		this.mGAPageUri = Model.getPid() + "/Search";
		this.mGATrackPage = true;

	}

	@Override
	public void onStop() {

		// Unregistering here balances the registration in onStart, so events stop once the
		// fragment is no longer started.
		BusProvider.unregister(this);
		super.onStop();
	}

	@Override
	public void onStart() {

		super.onStart();
		BusProvider.register(this);
	}

	/**
	 * Kept in the same order as mIndexesGroupNames and as the loader ids from
	 * LOADER_INDEXES_ADAPTER.
	 */
	protected List<IndexWithSubtitlesAdapter> mIndexesAdapters;
	protected VenueAdapter mVenuesAdapter = null;
	protected String[] mIndexesGroupNames;
	private AttendeeAdapter mAttendeeAdapter;
	private String[] mEventsGroupNames;
	private List<EventAdapter> mEventsAdapters = null;
	/**
	 * Stays -1 unless it is set by getInstance or by the arguments read in onViewCreated.
	 */
	private Integer mTopFilterSerial = -1;

	private static final String ARG_TOP_FILTER_SERIAL = "top_filter_serial";
	/**
	 * Loader ids are split into bands: events start at 100, venues use 200, index groups start at
	 * 300 and attendees use 400.
	 */
	private static final int LOADER_EVENTS_ADAPTER = 100;
	protected static final int LOADER_VENUES_ADAPTER = 200;
	protected static final int LOADER_INDEXES_ADAPTER = 300;
	private static final int LOADER_ATTENDEE_ADAPTER = 400;

}
