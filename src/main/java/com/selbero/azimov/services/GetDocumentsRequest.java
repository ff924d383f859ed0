/*
 * Opens documents through FileCacher, first requiring a valid login token when the
 * live_authenticate endpoint is enabled and the settings demand authentication for documents. run
 * picks one path: load at once, refresh an expired token before loading, or report failure and
 * possibly open the authentication screen. The document URL, the Doc parsed from JSON and the
 * load-error reaction come through reflection on the class named by CONFIG_get_documents_class,
 * which defaults to this class, so the *Reflect methods here are the defaults. getUrl and getDoc
 * log reflective failures and return null.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Doc;
import com.selbero.azimov.model.FileCacher;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDocumentsRequest {
	
	protected static final String TAG = "GetDocumentsRequest";
	
	/* call the get documents method */
	public static void run(final Activity activity, final String confId, final String eventId, final Doc doc, final FileCache.Listener listener, final OnProgressListener onProgressListener) {
		// Without live authentication, or when documents need no authentication, the document
		// loads directly.
		if (EbApiEndpoint.live_authenticate.isEnabled()) {
			if (needsAuth()) {
				// With a stored token, an offline device loads without any expiry check; online, a
				// token whose expiry time in milliseconds has passed is refreshed first.
				if (TextUtils.isEmpty(Sync.getToken(activity)) == false) {
					if (NetworkUtil.isInternetConnected(activity)) {
						final long tokenExpires = Sync.getTokenExpire(activity);
						if (System.currentTimeMillis() > tokenExpires) {
							// The refresh result is posted to the activity's UI thread and is
							// dropped if the activity is null or finishing, in which case neither
							// loadDoc nor the listener is called.
							SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
								@Override
								public void onFinish(final boolean success, final int returnCode) {
									if (activity != null && !activity.isFinishing()) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (success) {
													loadDoc(activity, confId, eventId, doc, listener, onProgressListener);
												} else {
													// A 401 with mandatory authorization opens the login
													// screen; every refresh failure also reports an
													// unsuccessful load with null resources and an empty
													// string.
													if (returnCode == 401 && Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
														activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
													}
													listener.resourceLoaded(null, null, "", false);
												}
											}
										});
									}
								}
							});
						} else {
							loadDoc(activity, confId, eventId, doc, listener, onProgressListener);
						}
					} else {
						/* no internet connection, lets see if we can load the documents */
						loadDoc(activity, confId, eventId, doc, listener, onProgressListener);
					}
				} else {
					// No token: the login screen opens only if authorization is mandatory and
					// internetConnectedOrCrouton returns true, and the listener receives a failed
					// result either way.
					if (Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
						if (NetworkUtil.internetConnectedOrCrouton(activity)) {
							activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
						}
					}
					listener.resourceLoaded(null, null, "", false);
				}
			} else {
				loadDoc(activity, confId, eventId, doc, listener, onProgressListener);
			}
		} else {
			loadDoc(activity, confId, eventId, doc, listener, onProgressListener);
		}
	}
	
	/**
	 * Used both to gate run and as the auth flag FileCacher receives.
	 */
	private static Boolean needsAuth() {
		return Settings.getBoolean("CONFIG_authentication_mandatory_for_documents", false);
	}
	
	/**
	 * Calls onResourceLoadErrorReflect on the configured class. getMethod finds only public
	 * methods, whereas getUrl and getDoc use getDeclaredMethod and can reach private ones. Any
	 * exception, including a missing method, is only logged.
	 */
	public static void onResourceLoadError(final Activity activity, final String url) {
		// see if we have an overwritten class
		try {
			final String reflectClass = Settings.getString("CONFIG_get_documents_class", "com.selbero.azimov.services.GetDocumentsRequest");
			final Class<?> clazz = Util.getClassFromString(reflectClass);
			final Method method = clazz.getMethod("onResourceLoadErrorReflect", new Class[] { Activity.class, String.class });
			method.invoke(null, activity, url);
		} catch (Exception e) {
			Log.e(TAG, "onResourceLoadError", e);
		}
	}
	
	public static void onResourceLoadErrorReflect(final Activity activity, final String url) {
		// The permission dialog appears only when internetConnectedOrCrouton returns true.
		if (NetworkUtil.internetConnectedOrCrouton(activity)) {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.eventdetail_doc_permission_required_title)
				.setMessage(R.string.eventdetail_doc_permission_required)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
		}
	}
	
	/* get the document url, possibly from an overriding class */
	private static String getUrl(final String confId, final String eventId, final Doc doc) {
		// Stays null if the configured class has no matching static getUrlReflect or the call
		// throws; loadDoc and exists then pass that null on.
		String url = null;
		try {
			final String reflectClass = Settings.getString("CONFIG_get_documents_class", "com.selbero.azimov.services.GetDocumentsRequest");
			final Class<?> clazz = Util.getClassFromString(reflectClass);
			final Method method = clazz.getDeclaredMethod("getUrlReflect", new Class[] { String.class, String.class, Doc.class });
			url = (String)method.invoke(null, confId, eventId, doc);
		} catch (Exception e) {
			Log.e(TAG, "getUrl", e);
		}
		return url;
	}
	
	private static String getUrlReflect(final String confId, final String eventId, final Doc doc) {
		// The default URL is the one stored on the Doc; confId and eventId are unused here but are
		// passed through to any configured class.
		return doc.getUrl();
	}
	
	/* load the document */
	private static void loadDoc(final Context context, final String confId, final String eventId, final Doc doc, final FileCache.Listener fileListener, OnProgressListener onProgressListener) {
		// FileCacher receives the resolved URL, the needsAuth flag and the doc name, and the
		// progress listener is passed straight through.
		final String url = getUrl(confId, eventId, doc);
		FileCacher.loadPdf(context, url, needsAuth(), doc.getName(), fileListener, onProgressListener);
	}
	
	public static boolean exists(final Context context, final String confId, final String eventId, final Doc doc) {
		final String url = getUrl(confId, eventId, doc);
		// Built from the same URL, auth flag and doc name that loadDoc uses, with type "pdf".
		final FileCacher fileCacher = new FileCacher(context, url, needsAuth(), "pdf", doc.getName());
		return fileCacher.exists();
	}
	
	/* get the doc to operate on */
	public static Doc getDoc(final String jsonString) {
		// Null when reflection fails or the JSON cannot be parsed.
		Doc doc = null;
		try {
			final String reflectClass = Settings.getString("CONFIG_get_documents_class", "com.selbero.azimov.services.GetDocumentsRequest");
			final Class<?> clazz = Util.getClassFromString(reflectClass);
			final Method method = clazz.getDeclaredMethod("getDocReflect", new Class[] { String.class });
			doc = (Doc)method.invoke(null, jsonString);
		} catch (Exception e) {
			Log.e(TAG, "getDoc", e);
		}
		return doc;
	}
	
	private static Doc getDocReflect(final String jsonString) {
		Doc doc = null;
		try {
			final JSONObject object = new JSONObject(jsonString);
			// Each field tries a lowercase key and falls back to a capitalized one when the first
			// is missing or empty, e.g. {"FileName":"a.pdf","Id":"7","Size":"2048"} gives name
			// a.pdf, id 7 and size "2 KB". Keys missing in both forms become empty strings; url is
			// read only from "url".
			String name = object.optString("name");
			if (TextUtils.isEmpty(name)) {
				name = object.optString("FileName");
			}
			String id = object.optString("id");
			if (TextUtils.isEmpty(id)) {
				id = object.optString("Id");
			}
			String docSize = object.optString("size");
			if (TextUtils.isEmpty(docSize)) {
				docSize = object.optString("Size");
			}
			doc = new Doc(name, id, formatSize(docSize));
			doc.setUrl(object.optString("url"));
		} catch (JSONException e) {
			doc = null;
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Integer division rounds down: 1023 gives "1023 B", 1536 gives "1 KB" and 5000000 gives "4
	 * MB". Empty input, the text "null" or a number that won't parse gives an empty string.
	 */
	private static String formatSize(String size) {
		String formattedSize = "";
		if (!TextUtils.isEmpty(size) && !size.equals("null")) {
			Long longSize = MathUtil.parseLong(size, null);
			if (longSize == null) {
				formattedSize = "";
			} else if (longSize < 1024) {
				formattedSize = longSize + " " + "B";
			} else if (longSize < 1024 * 1024) {
				formattedSize = longSize / 1024 + " " + "KB";
			} else {
				formattedSize = longSize / 1024 / 1024 + " " + "MB";
			}
		}

		return formattedSize;
	}
}
