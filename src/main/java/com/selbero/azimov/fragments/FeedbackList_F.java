/*
 * Lists the events that require feedback, either those still pending or those already completed
 * depending on the tab type argument, in date order in a single EventAdapter. launchLoader
 * restarts loader 0, and onCreateLoader asks FeedbackAnswers for the matching event serials and
 * builds an event cursor loader from them. Clicking a row hands the event serial, its list
 * position and a set of detail styles to the parent fragment, which must implement
 * OnEventSelectedListener. A required-feedback change on the bus reloads the list.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.fragments.FeedbackList_Activity_Fragment.FeedbackTabType;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.FeedbackAnswers;

public class FeedbackList_F extends DualPaneList_F {

    protected static final int LOADER_ADAPTER = 0;

    /** Events must be opened in the parent fragment */
    protected OnEventSelectedListener mOnEventSelectedListener;

    private FeedbackTabType mTabType;

    @Subscribe
    public void onRequiredFeedbackChanged(FeedbackAnswers.OnRequiredFeedbackChanged event) {
	launchLoader();
    }

    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
	return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	try {
	    // A null parent casts to null without throwing, leaving the listener null so row clicks do
	    // nothing; the catch handles only a parent of the wrong type.
	    mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
	} catch (Exception e) {
	    throw new ClassCastException(getParentFragment().getClass()
		    .getName() + " must implement OnEventSelectedListener");
	}
    }

    @Override
    protected void initDataset() {
	super.initDataset();

	// init GA
	initGA();

	// adapter
	mAdapter = EventAdapter.newInstance(getActivity(), null,
		mOnItemClickListener, mGAPageUri);

	// do not show the favorites bit
	((EventAdapter) mAdapter).setShowFavorites(false);
	mMergeAdapter.addAdapter(mAdapter);
	((EventAdapter) mAdapter).setShowDaySectionHeader(true);

	// loader
	setListShown(false);
	launchLoader();
    }

    /**
     * Launch the CursorLoader
     */
    protected void launchLoader() {
	// Restarting rather than initialising makes every call rerun the serial lookup in
	// getCursorLoader.
	getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	Loader<Cursor> loader = null;
	switch (id) {
	case LOADER_ADAPTER:
	    loader = getCursorLoader();
	    break;
	}

	return loader;
    }

    protected Loader<Cursor> getCursorLoader() {
	Long[] eSer = FeedbackAnswers
		.getEventSerialsWithRequiredFeedback(getTabType() == FeedbackTabType.COMPLETED);
	return Event.getEventsFromSerialsOrderByDateCursorLoader(
		getApplicationContext(), eSer);
    }

    private FeedbackTabType getTabType() {
	if (mTabType == null) {
	    // Resolved once and cached; if the arguments or the key are missing, the tab defaults to
	    // PENDING.
	    if (getArguments() != null
		    && getArguments().containsKey(
			    FeedbackList_Activity_Fragment.KEY_TAB_TYPE)) {
		mTabType = (FeedbackTabType) getArguments().getSerializable(
			FeedbackList_Activity_Fragment.KEY_TAB_TYPE);
	    } else {
		mTabType = FeedbackTabType.PENDING;
	    }
	}
	return mTabType;
    }

    @Override
    public String getEmptyTitle() {
	return getTabType() == FeedbackTabType.COMPLETED ? getString(R.string.feedbacks_completed_empty)
		: getString(R.string.feedbacks_pending_empty);
    }

    @Override
    public String getEmptySubtitle() {
	// No subtitle and no picture for the empty state.
	return null;
    }

    @Override
    public Drawable getEmptyPictureDrawable() {
	return null;
    }

    @Override
    public CharSequence getTitle() {
	// Title from Settings, with a string resource as fallback.
	return Settings.getString("SEMANTICS_title_list_feedback",
		R.string.title_list_feedback);
    }

    protected View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    if (mOnEventSelectedListener != null) {

		long eID = EventAdapter.getEventSerialFromViewTag(v);
		// Rows whose tag gives no positive serial are ignored.
		if (eID > 0) {
		    // set current position, which correspond to adapter view's
		    // position
		    mCurCheckPosition = getListView().getPositionForView(v);
		    // Subtracting the header views turns the ListView position into an adapter position: a
		    // row at list position 5 below 1 header becomes 4.
		    mCurCheckPosition -= getListView().getHeaderViewsCount();

		    // directly to feedback
		    Bundle args = new Bundle();
		    // Limits the details screen to the header, schedule and feedback sections, so the user
		    // lands on the feedback form.
		    String[] style = new String[] {
			    DetailsDisplay.EStyle.HEADER.toString(),
			    DetailsDisplay.EStyle.SCHEDULE.toString(),
			    DetailsDisplay.EStyle.FEEDBACK.toString() };
		    args.putStringArray(
			    "DynamicDetails_F.KEY_DETAILS_DISPLAY_STYLES_IN_ONLY",
			    style);

		    mOnEventSelectedListener.onEventSelected(eID,
			    mCurCheckPosition, args);
		}
	    }
	}
    };
}
