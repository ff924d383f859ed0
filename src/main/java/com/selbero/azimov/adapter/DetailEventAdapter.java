package com.selbero.azimov.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The event adapter of the details screens: event rows drawn with the details theme.
 */
public class DetailEventAdapter extends EventAdapter {

	public DetailEventAdapter(FragmentActivity activity, View.OnClickListener itemClickListener) {
		super(activity, null, itemClickListener, "");
		setUseDetailsTheme();
	}
}
