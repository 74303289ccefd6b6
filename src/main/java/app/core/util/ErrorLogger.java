package app.core.util;

import android.util.Log;

/**
 * Writes caught exceptions and debug messages to the log.
 */
public final class ErrorLogger {
    private static final String TAG = "App";

    private ErrorLogger() {
    }

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
