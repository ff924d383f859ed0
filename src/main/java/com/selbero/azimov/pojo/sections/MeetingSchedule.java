/*
 * Builds the schedule part of a meeting's details view: a day label and a time range, both taken
 * from the meeting's start and end times. initView inflates the layout and fills both text fields
 * in one pass. shouldThemeView returning true tells the base section to theme the resulting view.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Meeting;

import java.text.SimpleDateFormat;

/**
 * Schedule section for {@link Meeting} object details view
 */
public class MeetingSchedule extends DetailsSectionImpl {

	public MeetingSchedule(Cursor mSectionInfo, DetailsView mView, DataObject mDataObject) {
		super(mSectionInfo, mView, mDataObject);
	}

	@Override
	protected View initView() {
		View layout = View.inflate(getContext(), R.layout.section_meeting_schedule, null);
		TextView txtDay = (TextView) layout.findViewById(R.id.txt_day);
		TextView txtTime = (TextView) layout.findViewById(R.id.txt_time);
		
		// The "MMM d" pattern gives a short month name and a day with no year, so a start time on
		// the fifth of March shows as "Mar 5" in an English locale.
		SimpleDateFormat format = new SimpleDateFormat("MMM d");
		String monthDay = format.format(getDataObject().getStartTime());
		txtDay.setText(monthDay);
		
		// Start and end are formatted together into one range string, using the application-wide
		// context from Controller rather than the section's own context.
		String time = Event.getTimeFormatted(Controller.getContext(), getDataObject().getStartTime(), getDataObject().getEndTime(), true, null);
		txtTime.setText(time);
		
		return layout;
	}
	
	@Override
	protected boolean shouldThemeView() {return true;}

	@Override
	public Meeting getDataObject() {
		// The cast assumes the section was built with a Meeting; any other DataObject throws
		// ClassCastException.
		return (Meeting)mDataObject;
	}

}
