/*
 * Wraps Android logging so that each logging method first checks a boolean resource read through
 * the Controller context. Most levels also copy the tag and message into HockeyApp's CrashManager
 * log cache. Overloads taking an Object use its runtime class name as the tag and pass it on to
 * the String versions. A null message becomes "NULL" and a null tag becomes "NO_TAG". Error and
 * expiry logging end in debugBreak, so a debugger set to stop on that exception halts there. xpire
 * logs only once a yyyy-MM-dd date has been reached.
 */
package com.selbero.azimov.util;

import android.content.Context;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.hockeyapp.android.CrashManager;

public class Log {

	/**
	 * Used by xpire to turn its expiry string into a Date at the start of that day in the default
	 * time zone.
	 */
	public static final SimpleDateFormat XPIRE_DATE_FORMAT = new SimpleDateFormat((new SimpleDateFormat("yyyy-MM-dd")).toPattern());

	public static void debugBreak()
	{
		// Throws and immediately catches an exception so that a debugger
		// can break on it when desired
		try {
			throw new DebugBreakException();
		} catch (final DebugBreakException e) {
		}

	}

	// ----------------------------------------------------------------
	// Logging methods
	// ----------------------------------------------------------------

	private static boolean isLogsEnabled()
	{
		// Defaults to false, so a missing context or resource turns logging off instead of
		// throwing; the exception is only printed to standard error.
		boolean logsEnabled = false;
		try {
			// Check if the Logs are enabled by the Resource Values
			Context context = Controller.getContext();
			logsEnabled = context.getResources().getBoolean(R.bool.logs_enabled);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return logsEnabled;
	}

	public static void e(final Object prefix, final String message)
	{
		if (isLogsEnabled()) {
			// The tag comes from the runtime class of prefix, so prefix must not be null.
			e(Controller.getContext(), prefix.getClass().getName(), message, null);
		}
	}

	public static void e(final String prefix, final String message)
	{
		if (isLogsEnabled()) {
			e(Controller.getContext(), prefix, message, null);
		}
	}

	public static void e(final Object prefix, final String message, final Throwable throwable)
	{
		if (isLogsEnabled()) {
			e(prefix.getClass().getName(), message, throwable);
		}
	}

	public static void e(final String prefix, final String message, final Throwable throwable)
	{
		if (isLogsEnabled()) {

			// The throwable's toString is appended with no separator, so "failed" plus an
			// IOException gives "failedjava.io.IOException"; a null message becomes "NULL" first.
			final String result = throwable != null ? (message == null ? "NULL" : message).concat(throwable.toString()) : message;

			e(Controller.getContext(), prefix, result, throwable);

		}
	}

	/**
	 * Every error overload ends here, and each of them has already checked that logging is enabled
	 * before calling.
	 */
	private static void e(final Context context, final String prefix, final String message, final Throwable throwable)
	{
		if (isLogsEnabled()) {

			String result = message == null ? "NULL" : message;
			final String tag = prefix == null ? "NO_TAG" : prefix;

			if (throwable != null) {
				android.util.Log.e(tag, result, throwable);
				// Only the throwable's message goes into the crash cache, not its stack trace.
				CrashManager.addLogToCache("Tag: " + tag, "Message: " + result, "Throwable: " + throwable.getMessage());
				
			} else {
				android.util.Log.e(tag, result);
				CrashManager.addLogToCache("Tag: " + tag, "Message: " + result);
			}

			// Allows a breakpoint to be triggered at runtime
			// when desired
			debugBreak();
		}

	}

	public static void i(final String prefix, final String message)
	{
		if (isLogsEnabled()) {
			String result = message == null ? "NULL" : message;
			final String tag = prefix == null ? "NO_TAG" : prefix;

			android.util.Log.i(tag, result);
			CrashManager.addLogToCache("Tag: " + tag, "Message: " + result);

		}
	}

	public static void w(final String prefix, final String message, final Throwable throwable)
	{
		if (isLogsEnabled()) {
			String result = message == null ? "NULL" : message;
			final String tag = prefix == null ? "NO_TAG" : prefix;

			if (throwable != null) {
				android.util.Log.w(tag, result, throwable);
				CrashManager.addLogToCache("Tag: " + tag, "Message: " + result, "Throwable: " + throwable.getMessage());
			} else {
				android.util.Log.w(tag, result);
				CrashManager.addLogToCache("Tag: " + tag, "Message: " + result);
			}
		}
	}

	public static void w(final String prefix, final String message)
	{
		if (isLogsEnabled()) {
			w(prefix, message, null);
		}
	}

	public static void d(final String prefix, final String message)
	{
		if (isLogsEnabled()) {
			String result = message == null ? "NULL" : message;
			final String tag = prefix == null ? "NO_TAG" : prefix;

			// reporting only if it's Debug build
			if (Util.isDebugBuild()) {
				android.util.Log.d(tag, result);
			}
			// Debug lines reach Logcat only on debug builds, but every one of them is still added
			// to the crash cache.
			CrashManager.addLogToCache("Tag: " + tag, "Message: " + result);
		}
	}

	public static void dev(final String prefix, final String message)
	{
		if (isLogsEnabled()) {
			if (Util.isDebugBuild()) {
				// Unlike the other levels, null tags and messages are passed through unchanged and
				// nothing is cached.
				android.util.Log.d(prefix, message);
			}
		}
	}

	public static void xpire(final Object prefix, final String expire, final String message)
	{
		if (isLogsEnabled()) {
			xpire(prefix.getClass().getName(), expire, message);
		}
	}

	public static void xpire(final String prefix, final String expire, final String message)
	{
		if (isLogsEnabled()) {
			try {
				final Date expiryDate = XPIRE_DATE_FORMAT.parse(expire);
				if (expiryDate == null) {
					e(prefix, "Badly formatted date string (yyyy-MM-dd): " + expire);
				} else if (new Date().after(expiryDate)) {
					android.util.Log.d(prefix, message);
					// Allows a breakpoint to be triggered at runtime
					// when desired
					debugBreak();
				}
			} catch (final ParseException pe) {
				// Bad dates are reported under this class's name rather than under the caller's
				// prefix.
				e(Log.class.getName(), "Badly formatted date string (yyyy-MM-dd): " + expire, pe);
			}
		}
	}

	/**
	 * Thrown and caught only inside debugBreak, so it never leaves this class.
	 */
	private static class DebugBreakException extends Exception {
	}
}
