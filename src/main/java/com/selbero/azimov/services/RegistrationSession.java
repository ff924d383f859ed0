/*
 * Resolves a registration status for an event through a configurable class: getRegistrationStatus
 * reads a class name from settings, loads it and reflectively calls its static
 * getRegistrationStatusReflect(Context, Event), returning null on any failure. The nested types
 * carry the status result, its state enum and a state-change message.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Method;

public class RegistrationSession {
	private static final String TAG = RegistrationSession.class.getName();

	public static RegistrationStatus getRegistrationStatus(Context ctx, Event event) {
		RegistrationStatus ret = null;
		try {
			String classString = RegistrationSession.class.getName();
			classString = Settings.getString("CONFIG_registration_class", classString);
			Class<?> clazz = Util.getClassFromString(classString);
			// getDeclaredMethod searches only the loaded class itself, so the configured class
			// must declare this static method with exactly these parameter types.
			Method method = clazz.getDeclaredMethod("getRegistrationStatusReflect", Context.class, Event.class);
			// A null receiver works because the method is static; a thrown exception or a null
			// result both yield null.
			ret = (RegistrationStatus) method.invoke(null, ctx, event);
		} catch (Exception e) {
			Log.e(TAG, "getRegistrationStatus", e);
		}

		return ret;
	}

	/** Looked up by reflection in the configured registration class; no status by default */
	private static RegistrationStatus getRegistrationStatusReflect(Context ctx, Event event) {
		return null;
	}

	private static int getRegistrationColor(String status) {
		return 0;
	}

	public static class OnRegistrationStateChanged {
		public STATE newRegistrationState;

		public OnRegistrationStateChanged(STATE newRegistrationState) {
			this.newRegistrationState = newRegistrationState;
		}
	}

	public static class RegistrationStatus {
		public int color;
		public String text;
		public Drawable leftDrawable = null;
		public Drawable rightDrawable = null;
		public STATE registrationState = STATE.NONE;
	}

	public enum STATE {
		NONE, REGISTERED, UNREGISTERED, PENDING
	};
}
