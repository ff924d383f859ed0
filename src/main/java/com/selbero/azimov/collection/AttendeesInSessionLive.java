/*
 * Wraps a JSON array of attendee records for a live session and answers questions about it: which
 * user ids joined, whether one of them is active, which are active, and how the joined ids split
 * against the favourites string from AttendeeFavorites. Each query walks the array again and
 * parses every element into a JoinedAttendee, which reads user_id, modified and active, so no
 * parsed state is kept between calls. The two favourite methods build on
 * getSerialsOfJoinedAttendees and return comma-joined strings.
 */
package com.selbero.azimov.collection;

import android.content.Context;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesInSessionLive {
	private static final String TAG = AttendeesInSessionLive.class.getName();

	private static final String KV_ATTENDEE_INACTIVE_INTERVAL = "CONFIG_session_live_time_till_inactive";
	private static final String JSON_LAST_TIME_JOINED = "modified";
	private static final String JSON_USER_ID = "user_id";
	private static final String JSON_ACTIVE = "active";
	private static final long attendeeInactiveInterval = Settings.getLong(KV_ATTENDEE_INACTIVE_INTERVAL, 0);

	/**
	 * May be null; every query treats null as an empty array.
	 */
	private JSONArray rawAttendeeInfo;

	public AttendeesInSessionLive(JSONArray inAttendeeInfo) {
		rawAttendeeInfo = inAttendeeInfo;
	}

	public String[] getSerialsOfJoinedAttendees() {

		// One slot per JSON element, in the same order; ids become decimal strings, e.g. user_id
		// 42 gives "42".
		String[] attendeesSerials;
		String attendeeSerial ;
		JSONObject curRawAttendee;
		JoinedAttendee joinedAttendee;

		if (rawAttendeeInfo==null) {
			attendeesSerials = new String[0];
		}
		else {
			attendeesSerials = new String[rawAttendeeInfo.length()];

			for (int i = 0; i< rawAttendeeInfo.length(); i++) {
				try {
					curRawAttendee = rawAttendeeInfo.getJSONObject(i);
					joinedAttendee = new JoinedAttendee(curRawAttendee);
					attendeeSerial = joinedAttendee.getAttendeeId() + "";
					attendeesSerials[i] = attendeeSerial;

				} catch (JSONException e) {
					// If an element is not a JSON object, its slot stays null and the loop goes on
					// with the next one.
					Log.e(TAG,"getSerialsOfJoinedAttendees",e);
				}
			}
		}
		return attendeesSerials;
	}

	/**
	 * Returns the active flag of the first record whose user_id equals serial; false when the
	 * array is null or empty, or when no record matches.
	 */
	public boolean isAttendeeActive(long serial) {
		JSONObject curRawAttendee ;
		JoinedAttendee joinedAttendee;
		long curSerial ;

		for (int i=0;rawAttendeeInfo!=null && i<rawAttendeeInfo.length();i++) {
			try {
				curRawAttendee = rawAttendeeInfo.getJSONObject(i);
				joinedAttendee = new JoinedAttendee(curRawAttendee);
				curSerial = joinedAttendee.getAttendeeId();

				if (curSerial == serial) {
					return joinedAttendee.isActive();
				}

			} catch (JSONException e) {
				Log.e(TAG,"isAttendeeActive",e);
			}
		}

		return false;
	}


	/**
	 * Collects the user ids whose active value is 1, in array order; a record that fails in any
	 * way is logged and skipped, since the catch takes every Exception.
	 */
	public List<Long> getSerialsOfActive() {
		List<Long> activeList = new ArrayList<Long>();
		JSONObject curRawAttendee ;
		JoinedAttendee joinedAttendee;
		
		for (int i=0;rawAttendeeInfo!=null && i<rawAttendeeInfo.length();i++) {
			try {
				curRawAttendee = rawAttendeeInfo.getJSONObject(i);
				joinedAttendee = new JoinedAttendee(curRawAttendee);
				if (joinedAttendee.isActive())
					activeList.add(joinedAttendee.getAttendeeId());

			} catch (Exception e) {
				Log.e(TAG,"getSerialsOfActive",e);
			}
		}
		return activeList;
	}

	/**
	 * Joined ids minus any id in the comma-separated favourites string, rejoined with commas in
	 * joined order; removeAll drops every copy of a favourite. E.g. joined 3,5,7 and favourites
	 * "5,9" give "3,7".
	 */
	public String getSerialsOfJoinedWithOutFavorites(Context context) {
		String[] favoriteSerials = AttendeeFavorites.getActiveAttendees().split(",");
		String[] joinedSerials = getSerialsOfJoinedAttendees();
		ArrayList<String> joinedSerialsList = new ArrayList<String>(Arrays.asList(joinedSerials));

		joinedSerialsList.removeAll(Arrays.asList(favoriteSerials));

		StringBuilder serialsOfJoinedWithOutFavorites = new StringBuilder();
		for (String serial : joinedSerialsList) {
			// A comma goes before each id except when nothing has been written yet.
			if (!serialsOfJoinedWithOutFavorites.toString().equals(""))
				serialsOfJoinedWithOutFavorites.append(",");
			serialsOfJoinedWithOutFavorites.append(serial);
		}
		return serialsOfJoinedWithOutFavorites.toString();
	}
	
	/**
	 * Keeps the joined ids that are also favourites, in joined order rather than favourites order;
	 * e.g. joined 3,5,7 and favourites "7,5" give "5,7".
	 */
	public String getSerialsOfJoinedAttendeesOnlyFavorites(Context context) {
		String[] attendeeFavoriteSerialsArray = AttendeeFavorites.getActiveAttendees().split(",");
		List<String> favoriateSerialsList = Arrays.asList(attendeeFavoriteSerialsArray);
		
		String[] joinedSerials = getSerialsOfJoinedAttendees();

		StringBuilder favoritedSerialsOnly = new StringBuilder();
		for (String serial : joinedSerials) {
			if (favoriateSerialsList.contains(serial)) {
				if (!favoritedSerialsOnly.toString().equals(""))
					favoritedSerialsOnly.append(",");
				favoritedSerialsOnly.append(serial);
			}
		}

		return favoritedSerialsOnly.toString();
	}

	/**
	 * Parsed view of one attendee record. Keys are read in order and a JSONException stops at the
	 * failing key, so later fields keep their defaults: with no "modified" key the id is set but
	 * isActive stays false.
	 */
	private class JoinedAttendee {
		private long attendeeId;
		private long lastTimeJoined;
		private boolean isActive;

		JoinedAttendee(JSONObject rawAttendeeInfo) {

			String isoDateLastTimeJoined ;
			int booleanInt ;

			try {
				attendeeId = rawAttendeeInfo.getLong(JSON_USER_ID);

				isoDateLastTimeJoined = rawAttendeeInfo.getString(JSON_LAST_TIME_JOINED);

				lastTimeJoined = DateUtil.datetimeFromIso8601(isoDateLastTimeJoined).getTime();

				booleanInt = rawAttendeeInfo.getInt(JSON_ACTIVE);
				// Only the integer 1 counts as active; 0, 2 or -1 all give false.
				isActive = (booleanInt==1);

			} catch (JSONException e) {
				Log.e(TAG,"JoinedAttendee",e);
			}
		}

		public long getAttendeeId() {
			return attendeeId;
		}

		public boolean isActive() {
			return isActive;
		}

	}
}
