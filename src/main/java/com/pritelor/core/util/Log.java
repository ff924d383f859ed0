/*
 * Routes app logging through android.util.Log, replacing a null tag or message with a placeholder
 * and copying each emitted entry into the CrashManager log cache. In release builds, error,
 * warning, info and wtf messages are de-duplicated: the first occurrence of each tag, message and
 * throwable-message combination is logged and later identical ones are dropped. initialize must
 * run first to install the chaining uncaught-exception handler and read the enable flag; until
 * then logging stays on. The class also writes a logcat dump to a file and reports the calling
 * method name using a stack index found in its static initializer.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;

public class Log {

    private static final String TAG = "eb.Log";

    private static final boolean CHECK_EXPIRY = false;

    /**
     * Keys built by limitedLoggingKey for messages already emitted; only membership is checked,
     * and the value just repeats the key. No method here removes entries, so the map grows with
     * each distinct message logged in a release build.
     */
    private static final HashMap<String, String> LIMITED_LOGGING_KEYS = new HashMap<String, String>();

    /**
     * Defaults to true, so calls made before initialize are logged.
     */
    private static boolean sEnabled = true;

    /**
     * Default handler that was installed before initialize replaced it; null if there was none or
     * initialize has not run.
     */
    private static Thread.UncaughtExceptionHandler sBaseUncaughtExceptionHandler;

    /**
     * Logs the crash through e, then hands it to the saved handler so the platform's normal crash
     * handling still runs.
     */
    private static Thread.UncaughtExceptionHandler sUnCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e(TAG, "uncaughtException", ex);
            if (sBaseUncaughtExceptionHandler != null) {
                sBaseUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    public static final SimpleDateFormat XPIRE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Throws and catches its own private exception type, so a debugger set to break on
     * DebugBreakException stops inside e and wtf; at runtime it has no other effect.
     */
    public static void debugBreak() {
        try {
            throw new DebugBreakException();
        } catch (DebugBreakException ex) {
            // suppress since this is a debugging break
        }
    }

    /**
     * The current default handler is saved before it is replaced, so the new handler can chain to
     * it.
     */
    public static void initialize(Context context) {
        sBaseUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(sUnCaughtExceptionHandler);

        // When this resource is false, the logging methods emit nothing, but e and wtf still print
        // the throwable's stack trace and call debugBreak.
        sEnabled = context.getResources().getBoolean(R.bool.logs_enabled);
    }

    private static class DebugBreakException extends Exception {

    }

    /**
     * An instance of a class named Foo gives "eb.Foo" and null gives "eb.NULL"; an anonymous class
     * has an empty simple name and gives just "eb.".
     */
    private static String tagFromObject(@Nullable Object object) {
        return "eb." + (object == null ? "NULL" : object.getClass().getSimpleName());
    }

    /**
     * Tag "eb.Foo", message "save" and a throwable whose message is "disk full" give
     * "eb.Foo:::save:::disk full"; with no throwable the key is "eb.Foo:::save". Different
     * throwable types with the same message share one key.
     */
    private static String limitedLoggingKey(@NonNull String tag, @NonNull String msg, @Nullable Throwable t) {
        return tag + ":::" + msg + (t == null ? "" : ":::" + t.getMessage());
    }

    public static boolean shouldLimitLogging(@NonNull Object object, @NonNull String msg, @Nullable Throwable t) {
        return shouldLimitLogging(tagFromObject(object), msg, t);
    }

    /**
     * Read-only counterpart of limitLogging: it reports whether the message was already recorded
     * but records nothing itself, and always returns false in debug builds.
     */
    public static boolean shouldLimitLogging(@NonNull String tag, @NonNull String msg, @Nullable Throwable t) {
        if (!Util.isDebugBuild()) {
            String key = limitedLoggingKey(tag, msg, t);
            if (LIMITED_LOGGING_KEYS.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check and record in one step: the first call for a key returns false and stores it, and each
     * later call with the same key returns true. Debug builds skip the map and always return
     * false.
     */
    private static boolean limitLogging(@NonNull String tag, @NonNull String msg, @Nullable Throwable t) {
        if (!Util.isDebugBuild()) {
            String key = limitedLoggingKey(tag, msg, t);
            if (LIMITED_LOGGING_KEYS.containsKey(key)) {
                return true;
            }
            LIMITED_LOGGING_KEYS.put(key, key);
        }
        return false;
    }


    public static void wtf(@Nullable Object object, @Nullable String msg) {
        String tag = tagFromObject(object);
        wtf(tag, msg, null);
    }

    public static void wtf(@Nullable String tag, @Nullable String msg) {
        wtf(tag, msg, null);
    }

    public static void wtf(@Nullable Object object, @Nullable String msg, @Nullable Throwable t) {
        String tag = tagFromObject(object);
        wtf(tag, msg, t);
    }

    /**
     * The stack trace is printed before the enabled check, so it appears even when logging is
     * disabled or the message is de-duplicated; debugBreak also runs in every case.
     */
    public static void wtf(@Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (!limitLogging(tag, msg, t)) {
                if (t != null) {
                    android.util.Log.wtf(tag, msg, t);
                    // Only the throwable's message goes to the crash cache, not its stack trace.
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg, "Throwable: " + t.getMessage());
                } else {
                    android.util.Log.wtf(tag, msg);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
                }
            }
        }
        debugBreak();
    }

    public static void e(@Nullable Object object, @Nullable String msg) {
        String tag = tagFromObject(object);
        e(tag, msg, null);
    }

    public static void e(@Nullable String tag, @Nullable String msg) {
        e(tag, msg, null);
    }

    public static void e(@Nullable Object object, @Nullable String msg, @Nullable Throwable t) {
        String tag = tagFromObject(object);
        e(tag, msg, t);
    }

    /**
     * Same flow as wtf at error level: the stack trace is always printed, the message is
     * de-duplicated in release builds, and debugBreak runs at the end.
     */
    public static void e(@Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (!limitLogging(tag, msg, t)) {
                if (t != null) {
                    android.util.Log.e(tag, msg, t);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg, "Throwable: " + t.getMessage());
                } else {
                    android.util.Log.e(tag, msg);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
                }
            }
        }

        debugBreak();
    }

    /**
     * Unlike e and wtf, this prints no stack trace of its own and does not call debugBreak.
     */
    public static void w(@Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (!limitLogging(tag, msg, t)) {
                if (t != null) {
                    android.util.Log.w(tag, msg, t);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg, "Throwable: " + t.getMessage());
                } else {
                    android.util.Log.w(tag, msg);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
                }
            }
        }
    }

    public static void w(@Nullable String tag, @Nullable String msg) {
        w(tag, msg, null);
    }

    public static void i(@Nullable Object object, @Nullable String msg) {
        String tag = tagFromObject(object);
        i(tag, msg);
    }

    public static void i(@Nullable String tag, @Nullable String msg) {
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            // De-duplicated with a null throwable, so the key is the tag and message alone.
            if (!limitLogging(tag, msg, null)) {
                android.util.Log.i(tag, msg);
                CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
            }
        }
    }

    public static void d(@Nullable Object object, @Nullable String msg) {
        String tag = tagFromObject(object);
        d(tag, msg);
    }

    /**
     * Not de-duplicated; logcat only receives the message in debug builds, but the crash cache
     * receives it in every build while logging is enabled.
     */
    public static void d(@Nullable String tag, @Nullable String msg) {
        if (sEnabled) {
            if (msg == null) {
                msg = "NULL";
            }

            if (tag == null) {
                tag = "NO_TAG";
            }

            if (com.selbero.azimov.util.Util.isDebugBuild()) {
                android.util.Log.d(tag, msg);
            }
            CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
        }
    }

    public static void t(@Nullable Object object, @Nullable String msg, long time) {
        String tag = tagFromObject(object);
        t(tag, msg, time, 0);
    }

    public static void t(@Nullable Object object, @Nullable String msg, long time, long maxTime) {
        String tag = tagFromObject(object);
        t(tag, msg, time, maxTime);
    }

    public static void t(@Nullable String tag, @Nullable String msg, long time) {
        t(tag, msg, time, 0);
    }

    /**
     * time is a start timestamp from System.currentTimeMillis. The message is logged only when the
     * elapsed time exceeds maxTime: with a start of 1000, a current time of 1250 and maxTime 200,
     * the elapsed 250 is over the limit and is logged as a warning. With maxTime 0, any positive
     * elapsed time is logged at debug level, and only in debug builds. The elapsed value itself is
     * not added to the message.
     */
    public static void t(@Nullable String tag, @Nullable String msg, long time, long maxTime) {
        if (sEnabled) {
            // The parameter is reused to hold the elapsed milliseconds from here on.
            time = (System.currentTimeMillis() - time);
            if (time > maxTime) {
                if (msg == null) {
                    msg = "NULL";
                }

                if (tag == null) {
                    tag = "NO_TAG";
                }

                if (maxTime > 0) {
                    android.util.Log.w(tag, msg);
                } else {
                    if (com.selbero.azimov.util.Util.isDebugBuild()) {
                        android.util.Log.d(tag, msg);
                    }
                }
                CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
            }
        }
    }

    public static void v(@Nullable Object object, @Nullable String msg) {
        String tag = tagFromObject(object);
        v(tag, msg);
    }

    /**
     * Verbose output goes only to logcat in debug builds, with no placeholders for null values, no
     * de-duplication and no crash-cache copy.
     */
    public static void v(@Nullable String tag, @Nullable String msg) {
        if (sEnabled && Util.isDebugBuild()) {
            android.util.Log.v(tag, msg);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static void xpire(@Nullable Object object, @Nullable String expire, @Nullable String message) {
        xpire(object == null ? null : object.getClass().getName(), expire, message);
    }

    public static void xpire(@Nullable String tag, @Nullable String expire, @Nullable String message) {
        if (sEnabled) {
        }
    }

    /**
     * Writes device, OS and app version headers, then every line of a one-shot logcat dump (-d) in
     * time format at debug level and above. Exceptions from opening the file, starting the process
     * or writing propagate to the caller; close failures are only logged.
     */
    public static void dump(Context context, File output) throws Exception {
        BufferedWriter fout = null;
        try {
            fout = new BufferedWriter(new FileWriter(output));
            fout.write("Device: " + Build.DEVICE + "\n");
            fout.write("OS Version: " + Build.VERSION.RELEASE + "\n");
            fout.write("App Version: " + Util.version(context) + "\n");
            fout.write("\n");

            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("time");
            commandLine.add("*:D");

            // get input stream
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"), 8192);
                String line;
                // The output is read to the end before waitFor, so logcat never blocks on a full
                // pipe while this thread waits for it to exit.
                while ((line = reader.readLine()) != null) {
                    fout.write(line);
                    fout.write("\n");
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        Log.e(TAG, "dump reader close", e);
                    }
                }
            }

            // wait for logcat to finish
            process.waitFor();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    Log.e(TAG, "dump fout close", e);
                }
            }
        }
    }

    /**
     * Position in a stack trace of the frame that calls into Log, used by currentMethodName.
     */
    private static final int CLIENT_CODE_STACK_INDEX;
    static {
        // Finds out the index of "this class" in the current stacktrace so we can figure out the method name dynamically.
        // The actual index on the stack trace will be the next one.
        int found = 0;
        // During class initialization the first Log frame is the static initializer. When
        // currentMethodName runs, its own frame sits at the same depth, so the next index is its
        // caller. For example, if the stack is getThreadStackTrace, getStackTrace, then Log, the
        // Log frame is at 2, the stored index is 3, and index 3 holds the caller at call time. If
        // no Log frame is found the index stays 0.
        int ii = 0;
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            if (ste.getClassName().equals(Log.class.getName())) {
                found = ii + 1;
                break;
            }
            ++ii;
        }

        CLIENT_CODE_STACK_INDEX = found;
    }

    @NonNull
    public static String currentMethodName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Falls back to the top frame when the stack is shorter than the stored index, and to a
        // fixed text when the stack is empty.
        return stackTraceElements.length > CLIENT_CODE_STACK_INDEX ? stackTraceElements[CLIENT_CODE_STACK_INDEX].getMethodName() :
                stackTraceElements.length > 0 ? stackTraceElements[0].getMethodName() :
                        "can't read method";
    }
}
