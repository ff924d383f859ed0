/*
 * Shows a single button that starts the attendee API login, passing the activity and a null
 * listener.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Screen with a single button
 * that logs the user in
 *
 */
public class AttendeeListLogin_F extends Azimov_F {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the layout's root view are not applied.
        return inflater.inflate(R.layout.fragment_attendee_list_login, null);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {		
		
		final View view = getView();
		// getView is used here, so this needs the view from onCreateView to exist already.
		view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttendeeApi.getInstance().login(getActivity(), null);				
			}
		});
	}
	
	
}
