package epsilon.mobile.daurul.common;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

/**
 * The cookies of the login session, kept across requests and restarts.
 */
public class LoginCookieStore {
	private static PersistentCookieStore sCookieStore;

	public static void init(Context context) {
		if (sCookieStore == null) {
			sCookieStore = new PersistentCookieStore(context.getApplicationContext());
		}
	}

	public static PersistentCookieStore getCookieStore() {
		return sCookieStore;
	}
}
