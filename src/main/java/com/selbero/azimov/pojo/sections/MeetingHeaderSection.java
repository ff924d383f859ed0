/*
 * Fills the meeting details header with the meeting's name and description. The inherited header
 * setup runs first, and this override then writes into its two text fields. The overridden getter
 * narrows the shared data object to Meeting for those reads.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.enums.HeaderType;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Meeting;

/**
 * Section displaying the header of the meeting details
 */
public class MeetingHeaderSection extends HeaderSectionImpl {

	public MeetingHeaderSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
		super(sectionInfo, view, dataObject);
	}

	@Override
	protected View populateHeaderView(HeaderType headerType, View headerView) {
		// The superclass call comes first so the inherited header setup is done before the name
		// and subtitle are written over it.
		View view = super.populateHeaderView(headerType, headerView);
		TextView txtName = (TextView)view.findViewById(R.id.header_name);
		TextView txtSubtitle = (TextView)view.findViewById(R.id.subtitle);
		txtName.setText(getDataObject().name());
		txtSubtitle.setText(getDataObject().getDescription());

		return view;
	}

	@Override
	public Meeting getDataObject() {
		// The cast assumes the section was built with a Meeting; any other DataObject makes this
		// throw ClassCastException.
		return (Meeting)mDataObject;
	}

}
