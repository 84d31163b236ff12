/*
 * Logs at error level with the stack trace; String.valueOf turns a null message into the text
 * "null" instead of failing.
 */
package app.core.util;

import android.util.Log;

/**
 * Logs what the screens catch.
 */
public class ErrorReporter {
	private static final String TAG = "ErrorReporter";

	public static void logException(Exception ex) {
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}
}
