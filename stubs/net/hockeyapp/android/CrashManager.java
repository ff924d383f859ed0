// Stand-in for HockeySDK for Android (net.hockeyapp.android), whose served versions lack these members: keeps a log cache, writes crash logs to files, reports no update.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the latest log lines and writes them, with the attendee database state, into a crash log file
 * (&lt;uuid&gt;.stacktrace in the app's files folder).
 */
public class CrashManager {

    private static final String TAG = CrashManager.class.getSimpleName();

    private static final int MAX_CACHED_LOGS = 100;

    private static final LinkedList<String> sLogCache = new LinkedList<String>();

    public static boolean attendeeDbAttached;
    public static boolean attendeeTableExist;
    public static long attendeeDbSize;

    /**
     * Adds one log entry (its parts joined by new lines) to the cache, dropping the oldest past the limit.
     */
    public static void addLogToCache(String... parts) {
        StringBuilder entry = new StringBuilder();
        for (String part : parts) {
            if (entry.length() > 0) {
                entry.append('\n');
            }
            entry.append(part);
        }
        synchronized (sLogCache) {
            sLogCache.add(entry.toString());
            while (sLogCache.size() > MAX_CACHED_LOGS) {
                sLogCache.removeFirst();
            }
        }
    }

    /**
     * Writes a crash log with the message, the attendee database state and the cached logs.
     */
    public static void writeCrashLog(Context context, String message) {
        List<String> logs;
        synchronized (sLogCache) {
            logs = new ArrayList<String>(sLogCache);
        }
        File file = new File(context.getFilesDir(), UUID.randomUUID().toString() + ".stacktrace");
        try {
            FileWriter writer = new FileWriter(file);
            try {
                writer.write("Date: " + new Date() + "\n");
                writer.write("Message: " + message + "\n");
                writer.write("Attendee DB attached: " + attendeeDbAttached + "\n");
                writer.write("Attendee table exists: " + attendeeTableExist + "\n");
                writer.write("Attendee DB size: " + attendeeDbSize + "\n\n");
                for (String log : logs) {
                    writer.write(log + "\n");
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "writeCrashLog", e);
        }
    }
}
