/*
 * Matches list screen built on the shared tag-list fragment. It creates a matches controller and
 * lets that controller build a header that the list cannot select. Once the view exists it enables
 * ads for the matches page, and when the activity is created it asks the controller to load the
 * data.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.selbero.azimov.controllers.AdController;
import com.selbero.azimov.controllers.MatchesFragmentControllerImpl;
import com.selbero.azimov.interfaces.MatchesFragmentController;
import com.selbero.azimov.interfaces.TagFragmentController;

public class Matches_Fragment extends AbsTagList_Fragment {

	@SuppressWarnings("UnusedDeclaration")
    private static final String TAG = Matches_Fragment.class.toString();

	@Override
	protected void initHeader() {
		// The controller fills an empty RelativeLayout, which is then added as a non-selectable
		// list header.
		RelativeLayout layout = new RelativeLayout(getApplicationContext());
		mController.createHeaderView(layout);
		mListViewMatches.addNonSelectableHeader(layout);
	}

	@Override
	protected TagFragmentController createController() {
		return new MatchesFragmentControllerImpl(this);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListViewMatches.showAdsFor(AdController.Page.matches);
		mListViewMatches.startAds();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// Loading waits until the activity exists, and it uses the controller created by
		// createController.
		super.onActivityCreated(savedInstanceState);
		((MatchesFragmentController)mController).populateData();
	}
}
