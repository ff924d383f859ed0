package com.ralrelix.logging;

import android.util.Log;

/**
 * Error logger writing to the Android log; a Throwable passed as the last argument is logged with its stack trace.
 */
public class ErrorLogger {
    private final String tag;

    public ErrorLogger(String tag) {
        this.tag = tag;
    }

    public void e(String format, Object... args) {
        Throwable error = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error = (Throwable) args[args.length - 1];
        }
        Log.e(tag, Logger.format(format, args), error);
    }
}
