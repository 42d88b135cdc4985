/*
 * Static wrappers over android.util.Log; errors go under the tag Logger with the exception's text
 * and stack trace.
 */
package common;

import android.util.Log;

// Writes to the device log.
public final class Logger {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(Throwable thrown) {
        Log.e("Logger", String.valueOf(thrown), thrown);
    }
}
