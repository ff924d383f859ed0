/*
 * Same as DetailEventAdapter, except setSubtitle always hides the subtitle view, whatever the
 * restriction status, subtitle or venue name.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.view.ViewHolder;

public class VenueDetailEventAdapter extends DetailEventAdapter {

	public VenueDetailEventAdapter(FragmentActivity activity, View.OnClickListener itemClickListener) {
		super(activity, itemClickListener);
	}

	@Override
	protected void setSubtitle(Restrictions.EventRestrictionStatus restrictionStatus, ViewHolder holder,
			Context context, String eventSubtitle, String eventVenueName) {
		populateVisibleView(holder.getView(R.id.subtitle), false);
	}
}
