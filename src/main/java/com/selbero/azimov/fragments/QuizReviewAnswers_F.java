/*
 * Lists a user's stored answers to one quiz for review. initDataset loads those answers once as a
 * SparseIntArray and passes the same array to the adapter and the cursor loader. The list stays
 * hidden until onLoadFinished swaps the cursor in.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseIntArray;

import com.selbero.azimov.adapter.QuizReviewAnswersAdapter;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;

public class QuizReviewAnswers_F extends AzimovList_F {

	private QuizReviewAnswersAdapter mAdapter;
	private Quiz mQuiz;
	private SparseIntArray mUserAnswers;

	@Override
	protected void initDataset() {

		// init extras
		Bundle extras = getArguments();

		int quizSerial = extras.getInt("EXTRA_INTENT_QUIZ_SERIAL");
		mQuiz = new Quiz(quizSerial);

		// load user answers
		mUserAnswers = mQuiz.loadUserAnswers(getActivity());
		mAdapter = new QuizReviewAnswersAdapter(getActivity(), mUserAnswers);
		setListAdapter(mAdapter);
		// Hides the list, so a progress state shows while the loader runs.
		setListShown(false);

		initGA();
		launchLoader();
	}

	private void launchLoader() {
		// restartLoader discards any earlier loader with this id, so each initDataset call runs a
		// fresh query.
		getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
	}

	// ------------------------ Loader -------------------------
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return mQuiz.getReviewAnswersCursorLoader(getActivity(), mUserAnswers);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		super.onLoadFinished(cursorLoader, cursor);
		mAdapter.swapCursor(cursor);

		// The reveal is animated only while the fragment is resumed; otherwise the list appears
		// without animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

    @Override
    protected void initGA() {
        mGAPageUri = Model.getPid() + "/Quiz Review/" + mQuiz.name();
        mGATrackPage = true;
    }	
}
