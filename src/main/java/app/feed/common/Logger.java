/*
 * Writes errors and debug lines to the Android log under one tag.
 */
package app.feed.common;

import android.util.Log;

public final class Logger {
    private static final String TAG = "App";

    private Logger() {
    }

    public static void error(Throwable e) {
        // String.valueOf writes a null message as the text null.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
