package com.selbero.azimov.util;

import com.selbero.azimov.Settings;

import org.json.JSONObject;

public class SessionLiveUtil {

	private static final String TAG = SessionLiveUtil.class.toString();
	
	private static final long MIN_FREQUENCY = 2000;
	private static final long DEFAULT_STEAM_UPDATE_FREQUENCY_SEC = 60;
	/**
	 * 2147483647 is Integer.MAX_VALUE seconds. Times 1000 it becomes 2147483647000 ms, which still
	 * fits in a long.
	 */
	private static final long DEFAULT_OFFSET_START_SEC = 2147483647L;
	private static final long DEFAULT_OFFSET_CLOSE_SEC = 2147483647L;
	
	private static JSONObject getJSON() {
		return Settings.getJSONObject("CONFIG_session_live");
	}
	
	/**
	 * Get the update frequency setting in milliseconds
	 */
	public static long getFrequency() {
		long l_freq = getJSON().optLong("stream_update_frequency", DEFAULT_STEAM_UPDATE_FREQUENCY_SEC);
		l_freq  *= 1000; // convert to milli
		
		// Floor of 2000 ms. For example, a setting of 1 second gives 1000 ms and is raised to
		// 2000. Zero or negative settings are raised as well.
		if(l_freq < MIN_FREQUENCY) {
			l_freq = MIN_FREQUENCY;
		}
		
		return l_freq;
	}
	
	/**
	 * Returns the time in milliseconds when to start streaming data 
	 * as the default start time.
	 */
	public static long getStartOffsetMilli() {
		long d = getJSON().optLong("session_live_start", DEFAULT_OFFSET_START_SEC);
		
		// CONVERT TO MILLI
		d *= 1000;
		
		return d;
	}
	
	
	/**
	 * Milliseconds from end of a session when to start streaming.
	 */
	public static long getCloseOffsetMilli() {
		long d = getJSON().optLong("session_live_close", DEFAULT_OFFSET_CLOSE_SEC);
		
		// CONVERT TO MILLI
		d *= 1000;
		
		return d;
	}

	
}
