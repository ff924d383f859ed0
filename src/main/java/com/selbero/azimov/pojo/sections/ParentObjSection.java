/*
 * Lists the parent objects of the current data object in a details section. Loading and drawing
 * are split: onCreateLoader chooses the cursor of parent rows, and getRowAdapter chooses how each
 * row is drawn. Both decide by the runtime type of the data object. Index and Event objects get
 * their own parent query; any other type gets an empty loader, so no rows appear.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * Section displaying the parent objects of an {@link Index} or {@link Event}
 */
public class ParentObjSection extends LinearAdapterSection {

	public ParentObjSection(Cursor sectionInfo, DetailsView fragment, DataObject dataObject) {
		super(sectionInfo, fragment, dataObject);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only Index and Event use their parentCursorLoader; every other type falls through to
		// SqlCursorLoader.emptyLoader.
		if (mDataObject instanceof Index || mDataObject instanceof Event) {
			return mDataObject.parentCursorLoader(getActivity());
		} else {
			return SqlCursorLoader.emptyLoader(getContext());
		}
	}

	@Override
    protected RowAdapter getRowAdapter() {
		RowAdapter adapter;
		// An Index shows its parents as index rows with subtitles; every other type, including
		// Event, gets an event adapter.
		if (mDataObject instanceof Index) {
			adapter = new IndexWithSubtitlesAdapter(getActivity(), "");
		} else {
			adapter = EventAdapter.newInstance(getActivity(), null, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tapped row's view tag carries the event serial, which is used to build a
					// new Event and open its details.
					long eventSerial = EventAdapter.getEventSerialFromViewTag(view);

					// View the selected Event in details
					Event event = new Event(eventSerial);
					event.openDetails();
				}
			}, "");
		}
		// Both adapter kinds are switched to the details theme before being returned.
		adapter.setUseDetailsTheme();
        return adapter;
    }

}
