/*
 * Builds a profile-style list by stacking three sections into a merge adapter, header, bio and
 * actions in that order, then setting it as the list's adapter.
 */
package com.selbero.azimov.fragments;

import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

public class MyDetails_F extends AzimovList_F {

	@Override
	protected void initDataset() {
		MergeAdapter mergeAdapter = new MergeAdapter();
		
		// The order of these calls fixes the order of the sections in the list.
		addHeader(mergeAdapter);
		addDescription(mergeAdapter);
		addActionButtons(mergeAdapter);
		
		// The adapter is set only after every section has been added.
		getListView().setAdapter(mergeAdapter);
	}
	
	protected void addHeader(MergeAdapter adapter) {
		View v = ViewUtil.makeHeaderItem(getActivity());
		adapter.addView(v);
	}
	
	protected void addDescription(MergeAdapter adapter) {
		View header = ViewUtil.makeSectionHeaderItem(getActivity(), R.string.bio);
		adapter.addView(header);
		
		String bio = "Fake text, fake text, fake text, Fake text, fake text, fake text, Fake text, fake text, fake text, Fake text, fake text, fake text ";
		// The bio is shown in an expandable text view, with 100 passed along with the text.
		View description = ViewUtil.makeExpandableTextView(getActivity(), bio, 100);
		adapter.addView(description);
	}

	protected void addActionButtons(MergeAdapter adapter) {
		View header = ViewUtil.makeSectionHeaderItem(getActivity(), R.string.actions);
		adapter.addView(header);
	}
}
