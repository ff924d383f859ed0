package com.selbero.azimov.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Receives system broadcasts and records a fresh boot flag
 * in the default shared preferences.
 */
public class AlarmSetter extends BroadcastReceiver {
	public static final String PREF_FRESH_BOOT = "AlarmSetter.PREF_FRESH_BOOT";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// commit() writes synchronously, so the flag is stored before onReceive returns; any
		// broadcast sets it and nothing here clears it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(AlarmSetter.PREF_FRESH_BOOT, true).commit();
	}
}
