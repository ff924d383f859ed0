package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.PollAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.interfaces.BackPressObserver;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.userData.SessionLivePolls;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.SwipeRefreshListView;

import java.util.List;

import org.json.JSONArray;

/**
 * Polls page that displays the polls of a live session
 */
public class SessionLivePolls_F extends Azimov_F implements BackPressObserver, LoaderManager.LoaderCallbacks<Cursor> {

	/** The arguments for saving external state */
	private static final String SAVE_POLL_ID = "ARG_POLL_ID";
	private SwipeRefreshListView listView;
	/**
	 * Null means the list of all polls is shown; a value means only that poll is shown, with its
	 * options.
	 */
	private Integer mPollId;
	private String mSessionId;
	private PollAdapter mPollAdapter;

	@Subscribe
	public void onPollsUpdated(final SessionLiveApi.OnPollsUpdated onPollsUpdated) {

		// Updates for other sessions are ignored.
		if (getSessionId().equals(onPollsUpdated.mSessionId)) {
			launchLoader();
		}
	}

	protected void launchLoader() {

		// Restarting the single loader makes onCreateLoader read mPollId again, which switches
		// between the list and the single poll.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// restore the selected poll, if any
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_POLL_ID)) {

			mPollId = (Integer) savedInstanceState.getSerializable(SAVE_POLL_ID);

		}
		
		GATrackEvent("Open", "SessionLivePolls_F", 0);
	}

	@Override
	public boolean registerBusProviderOnResumeOnPause() {
		return true;
	}

	/**
	 * Return a view with the layout
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		return inflater.inflate(this.getLayoutResId(), null);
	}

	/**
	 * Returns the layout resource id of the fragment
	 */
	protected int getLayoutResId() {

		return R.layout.session_live_polls;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// set the session id
		mSessionId = getArguments().getString("details_session_id");

		// restore the selected poll before the view and loader are built
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_POLL_ID)) {
			mPollId = (Integer) savedInstanceState.getSerializable(SAVE_POLL_ID);
		}

	}

	/**
	 * Return a live session adapter
	 */
	protected RowAdapter getAdapter() {

		// if we should show details
		final boolean showOptions = areOptionsShown();

		// The showOptions value is fixed when the adapter is created. Later switches go through
		// setShowOptions.
		mPollAdapter = new PollAdapter(getActivity(), showOptions, new PollAdapter.OnPollSubmitted() {
			@Override
			public void onPollSubmitted(int pollId, List<Integer> answers) {
				// update the answer
				SessionLivePolls.updateAnswers(getApplicationContext(), getSessionId(), pollId, new JSONArray(answers), false);
				// The answer is stored locally first; the sync then runs against the session's
				// server data.
				syncPolls();
				
				GATrackEvent("Submit", "SessionLivePolls", 0);
			}
		});

		if (!showOptions) {

			// add the custom click listener
			mPollAdapter.setItemClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// set the selected poll id
					mPollId = ((Integer) v.getTag());

					// show the options of the selected poll
					mPollAdapter.setShowOptions(true);
					launchLoader();
				}
			});

		}

		return mPollAdapter;

	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// set the custom list view
		listView = (SwipeRefreshListView) view.findViewById(R.id.pull_to_refresh_list);
		listView.setEmptyView(getEmptyView());
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				syncPolls();
			}
		});

		listView.setAdapter(null);
		listView.setAdapter(getAdapter());
		// Local data is shown at once. The sync then updates it, and onPollsUpdated reloads the
		// list.
		launchLoader();
		syncPolls();
	}

	private void syncPolls() {

		SessionLiveApi.getInstance().syncPolls(getActivity(), getSessionId(), new OnFinishListener() {
			@Override
			public void onFinish(Boolean success) {
				// The sync callback may run off the UI thread, and setRefreshing touches the view.
				Util.runOnUiThread(getActivity(), new Runnable() {
					@Override
					public void run() {
						listView.setRefreshing(false);
					}
				});
			}
		});
	}

	/**
	 * Should the options be shown?
	 */
	private boolean areOptionsShown() {
		// With the default setting and no selected poll, only the list is shown. Options appear
		// once a poll is picked, or always when details are not separate.
		return !Settings.getBoolean("CONFIG_poll_separate_details", true) || mPollId != null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// With no poll selected, every poll of the session is loaded; otherwise only the selected
		// one.
		return mPollId == null ? SessionLivePolls.getPollsBySessionId(getApplicationContext(), getSessionId()) : SessionLivePolls.getPollById(getApplicationContext(), mPollId);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		mPollAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {

	}

	/**
	 * Returns the session id
	 */
	private String getSessionId() {
		return mSessionId;
	}

	/**
	 * Build the empty view for the polls list
	 */
	protected View getEmptyView() {
		final String emptyMessage = getString(R.string.list_polls_empty);
		final String emptySubMessage = getString(R.string.list_polls_empty_sub);
		// set the empty view for the list
		final View view = View.inflate(getApplicationContext(), R.layout.empty_message, null);
		((ImageView) view.findViewById(R.id.empty_picture)).setImageResource(R.drawable.placeholder_polls);
		((TextView) view.findViewById(R.id.empty_title)).setText(emptyMessage);
		final TextView subtitleTV = ((TextView) view.findViewById(R.id.empty_subtitle));
		// An empty subtitle string hides the view instead of leaving a blank line.
		if (!TextUtils.isEmpty(emptySubMessage)) {
			subtitleTV.setText(emptySubMessage);
		} else {
			subtitleTV.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

		// save the poll id
		outState.putSerializable(SAVE_POLL_ID, mPollId);

		super.onSaveInstanceState(outState);

	}

	@Override
	public boolean onBackPress() {

		// handle the back press event
		// if the vote is visible, reset it
		boolean handled = false;
		// Back is consumed only while a single poll is open; it returns to the list. Otherwise
		// default back handling runs.
		if (mPollId != null) {

			mPollId = null;
			mPollAdapter.setShowOptions(false);
			launchLoader();

			handled = true;
		}

		return handled;
	}
}
