package com.ralrelix.logging;

import android.util.Log;

/**
 * Debug logger writing to the Android log under the name it was created with.
 * Messages take either {} or %s placeholders.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(format.replace("{}", "%s"), args);
    }
}
