package epsilon.mobile.daurul.common;

/**
 * The user logged in on this device, or null.
 */
public class GlobalAuthen {
	private static String currentUser;

	public static String getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(String username) {
		currentUser = username;
	}
}
