/*
 * Decides whether the current user may see or use restricted content by comparing required
 * permission names against Sync.getPermissions(ctx). getInstance picks the implementation class
 * from settings. isAllowed accepts a JSON object, a JSON string, a plain permission name or a
 * Permission. getEventRestrictionStatus maps a failed check plus an access effect onto HIDDEN,
 * DISABLED or NORMAL, and MakeJsonRestrictions builds the JSON form from Permission values.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Restrictions {
	private static Restrictions INSTANCE;
	public static final String PREF_USER_PERMISSIONS = "UserPermissions";
	private static final String TAG = "Restriction";

	protected Restrictions() {
	}

	public static Restrictions getInstance() {
		// The class comes from the CONFIG_restriction_class setting and needs an accessible
		// no-argument constructor; any failure falls back to this base class.
		if (INSTANCE == null) {
			try {
				@SuppressWarnings ("unchecked")
				Class<Restrictions> klass = (Class<Restrictions>) Util.getClassFromSettings("CONFIG_restriction_class",
						Restrictions.class);
				INSTANCE = klass.newInstance();
			} catch (Exception e) {
				INSTANCE = new Restrictions();
			}
		}

		return INSTANCE;
	}

	public EventRestrictionStatus getEventRestrictionStatus(Context ctx, String sJsonRestrictions,
			@Nullable String sEventAccessEffect) {
		EventRestrictionStatus status = EventRestrictionStatus.NORMAL;

		// An empty restriction or effect keeps NORMAL. For example {"media.video":1} with effect
		// "enabled" for a user lacking media.video gives DISABLED, "visible" or "hidden" give
		// HIDDEN, and any other effect stays NORMAL.
		if (!TextUtils.isEmpty(sJsonRestrictions) && !TextUtils.isEmpty(sEventAccessEffect) && !isAllowed(ctx, sJsonRestrictions)) {
			if (sEventAccessEffect.equals("enabled")) {
				status = EventRestrictionStatus.DISABLED;
			} else if (sEventAccessEffect.equals("visible") || sEventAccessEffect.equals("hidden")) {
				status = EventRestrictionStatus.HIDDEN;
			}
		}

		return status;
	}

	protected boolean isNotPermitted(String eventPermissions, String userPermission) {
		return !TextUtils.isEmpty(eventPermissions) && !eventPermissions.equalsIgnoreCase(userPermission);
	}

	public boolean isAllowed(Context ctx, String jsonRestrictionString) {
		boolean ret = true;

		if (!TextUtils.isEmpty(jsonRestrictionString)) {
			// the restriction may be in json or it's just a permission
			try {
				JSONObject jsonRestrictions = new JSONObject(jsonRestrictionString);
				ret = isAllowed(ctx, jsonRestrictions);
			} catch (JSONException e) {
				// Text that is not JSON is taken as a single permission name, so "custom.p1" is
				// allowed only if the user's permissions contain it.
				ret = Sync.getPermissions(ctx).contains(jsonRestrictionString);
			}
		}

		return ret;
	}

	/**
	 * Checks if user is allowed by passed JSONObject restrictions.
	 */
	public boolean isAllowed(Context ctx, JSONObject jsonRestrictions) {
		boolean ret = true;

		if (jsonRestrictions != null) {
			Iterator<String> iter = jsonRestrictions.keys();
			while (iter.hasNext()) {
				String key = iter.next();

				// Only keys whose value reads as 1 are required; optInt also converts the string
				// "1" written by MakeJsonRestrictions, while 0 or non-numeric values are skipped,
				// so an empty or null object allows.
				if (jsonRestrictions.optInt(key) == 1 && !Sync.getPermissions(ctx).contains(key)) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	public boolean isAllowed(Context ctx, Permission permission) {
		return isAllowed(ctx, MakeJsonRestrictions.with(permission).getJson());
	}

	public static class MakeJsonRestrictions {

		JSONObject mJSONObject = new JSONObject();

		public static MakeJsonRestrictions with(Permission p) {
			MakeJsonRestrictions instance = new MakeJsonRestrictions();
			instance.add(p);

			return instance;
		}

		public static MakeJsonRestrictions with(String s) {
			MakeJsonRestrictions instance = new MakeJsonRestrictions();
			instance.add(s);

			return instance;
		}

		public MakeJsonRestrictions add(Permission p) {
			// Enum names become dotted keys, so attendee_messaging_instant becomes
			// attendee.messaging.instant.
			add(p.toString().replaceAll("_", "."));

			return this;
		}

		public MakeJsonRestrictions add(String s) {
			try {
				mJSONObject.put(s, "1");
			} catch (JSONException e) {
				Log.e(TAG, "add", e);
			}

			return this;
		}

		public JSONObject getJson() {
			return mJSONObject;
		}

	}

	public enum Permission {
		attendee_list,
		attendee_messaging_instant,
		exhibitor_leadgen,
		attendee_messaging_email,
		attendee_stream,
		attendee_polls,
		custom_p1,
		custom_p2,
		custom_p3,
		custom_p4,
		custom_p5,
		custom_p6,
		custom_p7,
		custom_p8,
		media_video,
		action_connections
	}

	public enum EventRestrictionStatus {
		HIDDEN, DISABLED, NORMAL
	}
}
