/*
 * Stores and reads the user's name, password and token in one private SharedPreferences file named
 * "darul". Each call looks up the file from the given Context, writes use commit, and reads return
 * an empty string when a value was never saved.
 */
package epsilon.mobile.daurul.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
	private static final String PREFS_NAME = "darul";
	
	/**
	 * The constant holds the key "show_intro", which is the name stored on disk.
	 */
	public static final String FINISH_INTRO = "show_intro";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String TOKEN = "token";
	
	public static SharedPreferences getSharedPreferences(Context context){
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
	}
	
	public static void saveUsernameAndPassword(Context context, String username, String password){
		// Both values go in one edit, and commit writes them synchronously on the calling thread;
		// the password is stored exactly as passed.
		getSharedPreferences(context).edit().putString(USER_NAME, username).putString(PASSWORD, password).commit();
	}
	
	public static void saveUserToken(Context context, String token){
		getSharedPreferences(context).edit().putString(TOKEN, token).commit();
	}
	
	public static String getUserName(Context context){
		// An empty string, not null, means no user name was saved.
		return getSharedPreferences(context).getString(USER_NAME, "");
	}
	
	public static String getPassword(Context context){
		return getSharedPreferences(context).getString(PASSWORD, "");
	}
	
	public static String getToken(Context context){
		// Returns the last saved token, or an empty string if saveUserToken was never called.
		return getSharedPreferences(context).getString(TOKEN, "");
	}
}
