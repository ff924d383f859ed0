package com.selbero.azimov.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeApiWithUsernamePassword;
import com.selbero.azimov.util.ViewUtil;

/**
 * Simple fragment that is used to authenticate the user on the AUTH: section s
 * 
 * 
 */
public class AttendeeAuthentication_F extends Azimov_F {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// getAttendeeApi casts the shared AttendeeApi instance, so it must be the
		// username/password variant or this throws ClassCastException.
		return getAttendeeApi().getAttendeeAuthenticationView(inflater, container);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		initGA();
		
		getAttendeeApi().populateAttendeeAuthenticationView(getActivity(), getView(), new OnFinishListener() {

			@Override
			public void onFinish(Boolean success) {
				
				// A null result means no answer, so nothing is tracked or shown.
				if (success != null) {
					// Track the login attempt
					GATrackEvent("Login", "", 0);
					if (success) {
						// Broadcast a login intent now that we have a
						// login we have the data for
						final Intent intent = new Intent("com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN");
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
						lbm.sendBroadcast(intent);

						final AttendeeApi attendeeApi = AttendeeApi.getInstance();
						// The background sync runs only with attendee list permission. The bus
						// event is posted only when the sync reports true.
						if (attendeeApi.hasAttendeeListPermission(getApplicationContext())) {
							// Perform background data sync if this was
							// successful
							attendeeApi.sync(getActivity(), new OnFinishListener() {
								@Override
								public void onFinish(Boolean success) {
									if (success != null && success) {
										BusProvider.getInstance().post(new AttendeeApi.OnAttendeeDbReady());
									}
								}
							});
						}
					} else {
						ViewUtil.displayAlertMsgOnUI(getActivity(),
								R.string.login_failed_generic_msg);
					}
				}
			}
		});
	}

	/**
	 * @return the attendee API that logs in with username and password
	 */
	private AttendeeApiWithUsernamePassword getAttendeeApi() {
		return (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
	}

	@Override
	public void initGA() {
		// initDataset calls this first, so the page name is set before the login is tracked.
		mGAPageUri = "Multi-Event Picker";
	}

}
