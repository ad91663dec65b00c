/*
 * Thin static wrappers that pass each message on to android.util.Log at debug, info, warning or
 * error level. The message goes either under the fixed TAG or under a tag the caller gives.
 */
package epsilon.mobile.daurul.util;

/**
 * The app's logging, over android.util.Log; calls without a tag use the app's tag.
 */
public class Log {
	private static final String TAG = "Darul";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		android.util.Log.e(TAG, msg, tr);
	}

	public static void e(Throwable tr) {
		// getMessage can return null, so String.valueOf turns it into the text null before
		// logging.
		android.util.Log.e(TAG, String.valueOf(tr.getMessage()), tr);
	}
}
