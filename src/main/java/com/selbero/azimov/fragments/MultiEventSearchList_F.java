/*
 * Shows a searchable list of Pid rows read from a cached table, with a text box whose every edit
 * is fed into the shared search path of the base class. Each restart of the single loader shows a
 * spinner, and the finished cursor hides it and is swapped into the row adapter, which is one
 * section of the merge adapter. Tapping a row opens a details screen for that Pid.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.PidDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.multievent.PidCursorAdapter;
import com.selbero.azimov.util.SqlCursorLoader;

public class MultiEventSearchList_F extends AbsSearchList_F {

	/**
	 * restartLoaders always restarts this one id, so a new search replaces the previous query's
	 * loader rather than adding another.
	 */
	private static final int LOADER = 0;

	private PidCursorAdapter mPidCursorAdapter;

	private View mSpinner;

	@Override
	@Subscribe
	public void onSearchTextAvailable(SearchTextAvailable textAvailable) {
		onSearchTextAvailableAbs(textAvailable);
	}

	@Override
	protected void initMergeAdapter(MergeAdapter mergeAdapter) {

		// The adapter starts with a null cursor and shows rows only once onLoadFinished swaps a
		// cursor in.
		mPidCursorAdapter = new PidCursorAdapter(getActivity(),
				R.layout.row_2lines, null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Object tag = v.getTag();

						// Rows whose tag is missing or not a Pid do nothing when tapped.
						if ((tag != null) && (tag instanceof Pid)) {
							Pid pid = (Pid) tag;
							Bundle args = new Bundle();
							// The Pid travels serialized in the intent extras under this fully
							// qualified key string.
							args.putSerializable(
									"com.selbero.azimov.fragments.PidDetails_F.EXTRA_PID_OBJ",
									pid);

							// start the pid details activity
							Intent i = new Intent(getActivity(),
									PidDetails_Activity.class);
							i.putExtras(args);

							startActivity(i);
						}

					}
				});

		// add
		mergeAdapter.addAdapter(mPidCursorAdapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		getListView().setEmptyView(view.findViewById(R.id.txt_empty));

		// search box
		EditText eTxtSearch = (EditText) view.findViewById(R.id.txt_search);
		eTxtSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This runs on every edit, including deletions down to an empty string, so typed
				// text takes the same path as search text from the event bus.
				onSearchTextAvailableAbs(new SearchTextAvailable(s.toString()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// mSpinner is assigned only here, so restartLoaders and onLoadFinished rely on the view
		// having been created first.
		mSpinner = view.findViewById(R.id.pb_loading);
	}

	@Override
	public void setEmptyText(CharSequence emptyText) {
		// Without a view there is no empty-text widget, so the call is ignored.
		if (getView() != null) {
			TextView emptyTextView = (TextView) getView().findViewById(
					R.id.txt_empty);
			emptyTextView.setText(emptyText);
		}
	}

	@Override
	public void setListShown(boolean shown) {
		// INVISIBLE keeps the list's space in the layout, where GONE would collapse it.
		if (shown)
			getListView().setVisibility(View.VISIBLE);
		else
			getListView().setVisibility(View.INVISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflating with a null parent means the root layout params are not resolved against the
		// container.
		View v = inflater.inflate(R.layout.fragment_custom_search, null);

		return v;
	}

	@Override
	protected int getMinSearchChars() {
		// Zero sets no minimum length for the search text.
		return 0;
	}

	@Override
	protected void restartLoaders(Bundle loaderArgs) {

		// set the spinner visible
		mSpinner.setVisibility(View.VISIBLE);

		// restart loaders
		getLoaderManager().restartLoader(LOADER, loaderArgs, this);
	}

	@Override
	protected SqlCursorLoader createLoader(final int LOADER_ID, String search) {

		// LOADER_ID is not used, so the query depends only on the search text.
		return CachePidTable.getInstance(getActivity()).pidCursorLoader(
				getActivity(), search);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// The base class handles the result before the spinner is hidden and the rows are updated.
		super.onLoadFinished(loader, data);

		// hide the spinner and show the results
		mSpinner.setVisibility(View.GONE);
		mPidCursorAdapter.swapCursor(data);

	}

	@Override
	public void initGA() {
		mGAPageUri = "Multi-Event Picker/Search";
		mGATrackPage = true;
	}
}
