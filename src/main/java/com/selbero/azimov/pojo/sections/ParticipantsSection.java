/*
 * Lists the rows loaded by an Event's or Venue's eventTypesCursorLoader inside a details view.
 * onCreateLoader picks the query by the section's details type, and getRowAdapter builds the
 * indexed row adapter that draws the result. Events also get the entity name as their leading
 * group column.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DataObjectUtil;

/**
 * Section displaying the participants of the {@link Event} / {@link Venue}
 */
public class ParticipantsSection extends LinearAdapterSection {

	public ParticipantsSection(Cursor sectionInfo, DetailsView activity, DataObject dataObject) {
		super(sectionInfo, activity, dataObject);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For any details type other than EVENT or VENUE the loader stays null, and null is what
		// gets returned.
		Loader<Cursor> loader = null;

		if (isType(DetailsType.EVENT)) {
			// The cast relies on the details type matching the object's class; an EVENT section
			// built with a non-Event object throws here.
			loader = ((Event)mDataObject).eventTypesCursorLoader(getContext());
		} else if (isType(DetailsType.VENUE)) {
			loader = ((Venue)mDataObject).eventTypesCursorLoader(getContext());
		}

		return loader;
	}

	@Override
	protected RowAdapter getRowAdapter() {
		// For events, the adapter is told to put the entity name column first among its group
		// columns. That column's position is looked up by name in Event's projection index.
		RowAdapter adapter = new IndexWithSubtitlesAdapter(getActivity(), "");

		// add entity information
		if (DataObjectUtil.isEvent(mDataObject)) {
			((IndexWithSubtitlesAdapter)adapter).addGroupColumnIndexesFirst(Event.getProjectionIndex().index("entity.name"));
		}
		// The details theme is applied whether or not the entity column was added.
		adapter.setUseDetailsTheme();

		return adapter;
	}

}
