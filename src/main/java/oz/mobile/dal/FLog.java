package oz.mobile.dal;

import android.util.Log;

/**
 * Error log of the app, written through android.util.Log.
 */
public class FLog {
	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
