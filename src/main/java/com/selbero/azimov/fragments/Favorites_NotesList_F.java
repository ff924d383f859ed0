/*
 * Shows notes for events, index entries, venues and, optionally, attendees in one list by merging
 * their adapters into a MergeAdapter, each fed by its own loader filtered by the note types in the
 * "type" argument. launchLoader restarts every loader and counts how many it started.
 * onLoadFinished swaps each cursor into its adapter and decrements the count. When the count
 * reaches zero it shows the list and hides the empty message if any cursor had rows. Bus events
 * for favorite status and note changes trigger a full reload, and a registration change only
 * redraws the event rows.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * {@link ListFragment} for notes display
 */
public class Favorites_NotesList_F extends Favorites_List_F {

    /**
     * These ids are the switch keys in both onCreateLoader and onLoadFinished;
     * LOADER_EVENT_ADAPTER shares the value 0 with the inherited LOADER_ADAPTER, but
     * onCreateLoader is overridden here, so id 0 always yields the event-notes loader.
     */
    protected static final int LOADER_EVENT_ADAPTER = 0;
    protected static final int LOADER_INDEX_ADAPTER = 1;
    protected static final int LOADER_VENUE_ADAPTER = 2;
    protected static final int LOADER_ATTENDEE_ADAPTER = 3;

    /**
     * Merged {@link EventAdapter}
     */
    private FavoritesEventsAdapter mEventAdapter;

    /**
     * Merged {@link IndexWithSubtitlesAdapter}
     */
    private IndexWithSubtitlesAdapter mIndexAdapter;

    /**
     * Merged {@link VenueAdapter}
     */
    private VenueAdapter mVenueAdapter;

    /**
     * Merged {@link AttendeeAdapter}
     */
    private AttendeeAdapter mAttendeeAdapter;

    /**
     * How many loaders are still waiting for data
     */
    private int mLoaderCounter;

    /**
     * If the data available
     */
    private boolean mHasData;

    /**
     * Note-type filter, read once in initDataset and passed unchanged to every NoteFavorites
     * loader.
     */
    private String[] mTypes;

    @Subscribe
    public void onStatusChange(FavoriteStatusChange fSC) {
	refreshListAfterFavoriteChanged();
    }

    @Subscribe
    public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged event) {
	// The event adapter is null until initDataset runs, so a registration change that arrives
	// earlier is ignored.
	if (this.mEventAdapter != null) {
	    this.mEventAdapter.notifyDataSetChanged();
	}
    }

    @Subscribe
    public void onNoteChanged(NoteFavorites.OnNoteChanged event) {
	launchLoader();
    }

    private boolean saved;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	this.saved = savedInstanceState != null;
    }

    @Override
    public void initDataset() {

	// create
	if (mMergeAdapter == null) {
	    // The adapters are built only once; later calls to initDataset skip to launchLoader and
	    // reuse them.
	    mMergeAdapter = new MergeAdapter();

	    // get which types of notes to get
	    mTypes = getArguments().getStringArray("type");

	    // init GA
	    initGA();

	    // event merge adapter
	    mEventAdapter = FavoritesEventsAdapter.newInstance(this, null,
		    new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The row's view tag carries the event serial, which becomes an Event posted
			    // through ReplaceInfoUtil.
			    long eID = EventAdapter.getEventSerialFromViewTag(v);
			    Event event = new Event(eID);
			    ReplaceInfoUtil.post(event);
			}
		    }, this.mGAPageUri);
	    mEventAdapter.setShowMainHeader(true);
	    mMergeAdapter.addAdapter(mEventAdapter);

	    // index merge adapter
	    mIndexAdapter = new IndexWithSubtitlesAdapter(getActivity(),
		    true, this.mGAPageUri);
	    mMergeAdapter.addAdapter(mIndexAdapter);

	    // venue merge adapter
	    mVenueAdapter = new VenueAdapter(this, this.mGAPageUri);
	    mVenueAdapter
		    .setHeader(Settings.getString("SEMANTICS_search_venue_header_M"));
	    mMergeAdapter.addAdapter(mVenueAdapter);

	    // only prepare the attendee adapter if the AttendeeApi is ready
	    if (isAttendeeApiReady()) {
	        prepareAttendeeAdapter();
            }
	    setListAdapter(mMergeAdapter);
	    // The list stays hidden until onLoadFinished sees the loader count reach zero.
	    setListShown(false);
	}

	// loader
	launchLoader();
    }

    public boolean isAttendeeApiReady() {
        AttendeeApi api = AttendeeApi.getInstance();
        return (api.isActivated(getActivity())
                && api.hasAttendeeListPermission(getApplicationContext()));
    }

    private void prepareAttendeeAdapter() {
	// The null check keeps the attendee section from being added to the merge adapter twice.
	if (mAttendeeAdapter == null) {
	    mAttendeeAdapter = new AttendeeAdapter(getActivity());
	    mAttendeeAdapter.setHeader(Settings.getString(
		    "SEMANTICS_attendee_list_attendees_title", ""));
	    mMergeAdapter.addAdapter(mAttendeeAdapter);
	}
    }

    @Override
    protected void launchLoader() {
	// count
	mLoaderCounter = 0;
	mHasData = false;
	LoaderManager loadMan = getLoaderManager();
	// If the fragment is not added, no loader starts and the count stays 0, so this call never
	// reveals the list.
	if (loadMan != null && isAdded()) {
	    // other loaders
	    loadMan.restartLoader(LOADER_EVENT_ADAPTER, null, this);
	    // One increment per started loader: with the attendee API ready the count ends at 4,
	    // otherwise at 3, which is how many onLoadFinished calls are awaited.
	    mLoaderCounter += 1;
	    loadMan.restartLoader(LOADER_INDEX_ADAPTER, null, this);
	    mLoaderCounter += 1;
	    loadMan.restartLoader(LOADER_VENUE_ADAPTER, null, this);
	    mLoaderCounter += 1;

	    if (this.isAttendeeApiReady()) {
	        loadMan.restartLoader(LOADER_ATTENDEE_ADAPTER, null, this);
	        mLoaderCounter += 1;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	SqlCursorLoader loader = null;

	switch (id) {
	case LOADER_EVENT_ADAPTER:
	    loader = NoteFavorites.getEventsNotesByDateCursorLoader(
		    getActivity(), mTypes);
	    break;
	case LOADER_INDEX_ADAPTER:
	    loader = NoteFavorites.getIndexesNotesCursorLoader(getActivity(),
		    mTypes);
	    break;
	case LOADER_VENUE_ADAPTER:
	    loader = NoteFavorites.getVenuesNotesCursorLoader(getActivity(),
		    mTypes);
	    break;
	case LOADER_ATTENDEE_ADAPTER:
	    loader = NoteFavorites.getAttendeesNotesCursorLoader(getActivity(), mTypes);
	    break;
	// Unknown ids get an empty loader rather than null.
	default:
	    loader = SqlCursorLoader.emptyLoader(getApplicationContext());
	}

	return loader;
    }

    @Override
    protected SqlCursorLoader getCursorLoader() {
	// Returns null because this class overrides onCreateLoader and never calls getCursorLoader.
	return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {
	// swap
	switch (loader.getId()) {
	case LOADER_EVENT_ADAPTER:
	    mEventAdapter.swapCursor(dataCursor);
	    break;
	case LOADER_INDEX_ADAPTER:
	    mIndexAdapter.swapCursor(dataCursor);
	    break;
	case LOADER_ATTENDEE_ADAPTER:
	    // The attendee adapter exists only if the API was ready when initDataset built the
	    // adapters, so its cursor can arrive with nothing to receive it.
	    if (mAttendeeAdapter != null) {
		mAttendeeAdapter.swapCursor(dataCursor);
	    }
	    break;
	case LOADER_VENUE_ADAPTER:
	    mVenueAdapter.swapCursor(dataCursor);
	    break;
	}

	// The base handling runs after the cursor has been swapped into the matching adapter.
	super.onLoadFinished(loader, dataCursor);

	// decrement counter
	mLoaderCounter -= 1;

	// have data
	mHasData |= (dataCursor != null && dataCursor.getCount() > 0);

	// there are no more loaders waiting for data, set
	// the adapter
	if (mLoaderCounter == 0) {
	    setListAdapter(mMergeAdapter);
	    setListShown(true);
	    toggleEmptyView(mHasData);
	}
    }

    @Override
    public CharSequence getTitle() {
	// Empty title, so this list adds no title of its own.
	return "";
    }

    @Override
    public String getEmptyTitle() {
	return getString(R.string.no_notes_title);
    }

    @Override
    public String getEmptySubtitle() {
	return getString(R.string.no_notes_subtitle);
    }

    @Override
    public Drawable getEmptyPictureDrawable() {
	// No picture in the empty state of the notes list.
	return null;
    }

    private void toggleEmptyView(boolean hasData) {
	// Looks up the empty message in this fragment's view; if the layout has no such view, nothing
	// changes.
	View emptyView = getView().findViewById(R.id.empty_message);
	if (emptyView != null) {
	    emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
	}
    }

}
