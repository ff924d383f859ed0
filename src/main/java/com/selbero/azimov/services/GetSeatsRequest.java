/*
 * Queues an HTTP request for an event's seat count, first making sure the login token is fresh
 * when live authentication is enabled. run refreshes an expired token before continuing, and
 * reflect then calls createRequest on the class named by CONFIG_getseats_class, defaulting to this
 * one, which builds and queues the request. The request goes to the API_get_seats_url setting with
 * a JSON content type. In this class the listener only ever receives null, on failure paths.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Intent;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class GetSeatsRequest extends HttpRequest {
	protected static final String TAG = "GetSeatsRequest";
	
	protected Activity mActivity;
	protected String mEventId;
	protected OnSeatsResultsListener mListener;
	protected String mConfId;
	
	/**
	 * Receives the seat count; null means no count could be obtained.
	 */
	public interface OnSeatsResultsListener {
		public void OnResult(Integer seats);
	}
	
	/* run the http request for seats with the new auth token */
	public static void run(final Activity activity, final String confId, final String eventId, final OnSeatsResultsListener listener) {
		if (EbApiEndpoint.live_authenticate.isEnabled()) {
			// Nothing is requested offline; with a connection, expiry is compared in milliseconds
			// with the current time, and an expired token is refreshed before the request is
			// created.
			if (Sync.containsToken(activity)) {
				if (NetworkUtil.isInternetConnected(activity)) {
					final long tokenExpires = Sync.getTokenExpire(activity);
					if (System.currentTimeMillis() > tokenExpires) {
						SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
							@Override
							public void onFinish(final boolean success, final int returnCode) {
								// The refresh outcome is handled on the UI thread only while the
								// activity is still running; a 401 with mandatory authorization
								// opens the login screen instead of reporting null.
								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (success) {
												GetSeatsRequest.reflect(activity, confId, eventId, listener);
											} else if (returnCode == 401 && Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
												activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
											} else {
												listener.OnResult(null);
											}
										}
									});
								}
							}
						});
					} else {
						GetSeatsRequest.reflect(activity, confId, eventId, listener);
					}
				}
			} else if (Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                if (NetworkUtil.internetConnectedOrCrouton(activity)) {
                    activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                }
            }
		} else {
			// Without live authentication the request is created directly, with no token checks.
			reflect(activity, confId, eventId, listener);
		}
	}
	
	/* see if we have a reflected overwrite for our syncer */
	private static void reflect(final Activity activity, final String confId, final String eventId, final OnSeatsResultsListener listener) {
		// getDeclaredMethod reaches the private createRequest here; a configured class must
		// declare its own static createRequest with the same four parameter types. Failures are
		// logged and no request is queued.
		try {
			final String reflectClass = Settings.getString("CONFIG_getseats_class", "com.selbero.azimov.services.GetSeatsRequest");
			final Class<?> clazz = Util.getClassFromString(reflectClass);
			final Method method = clazz.getDeclaredMethod("createRequest", new Class[] { Activity.class, String.class, String.class, OnSeatsResultsListener.class });
			method.invoke(null, activity, confId, eventId, listener);
		} catch (final Exception e) {
			Log.e(TAG, "reflect", e);
		}
	}
	
	/* start seats request */
	private static void createRequest(final Activity activity, final String confId, final String eventId, final OnSeatsResultsListener listener) {
		// HttpQueue runs the task later, and the outcome arrives through onFinish.
		HttpQueue.addTask(new GetSeatsRequest(activity, confId, eventId, listener));
	}
	
	/* constructor */
	public GetSeatsRequest(final Activity activity, final String confId, final String eventId, final OnSeatsResultsListener listener) {
		mActivity = activity;
		mConfId = confId;
		mEventId = eventId;
		mListener = listener;
	}
	
	@Override
	public String uri() {
		// The endpoint comes entirely from settings; confId and eventId are not added to the URI
		// here.
		return Settings.getString("API_get_seats_url");
	}
	
	@Override
	protected boolean onSendHeaders(final HttpURLConnection connection) throws IOException {
		// Base headers are applied first, then Content-Type; the base class's return value is
		// discarded and false returned.
		super.onSendHeaders(connection);
		connection.setRequestProperty("Content-Type", "application/json");
		return false;
	}
	
	/**
	 * The response body is not read here.
	 */
	@Override
	protected void onRead(final HttpURLConnection connection) throws IOException {
	}
	
	@Override
	protected void onFinish(boolean success) {
		/* check for error, no network, etc etc */
		if (!success) {
			// On success nothing is reported from this class.
			mListener.OnResult(null);
		}
	}
}
