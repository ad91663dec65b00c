package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Every method is asynchronous, and its outcome is delivered only through the given handler.
 */
public interface UserAccountService {

	void login(String username, String password, AsyncHttpResponseHandler handler);

	void logout(String username, AsyncHttpResponseHandler handler);

	void register(String username, String password, String email, String accessCode, String app,
				  AsyncHttpResponseHandler handler);

	/**
	 * Registers on the content server, with the profile fields as well.
	 */
	void register(String username, String password, String app, String email, String firstName, String lastName, String sex, String dob, String country, String interest, AsyncHttpResponseHandler handler);

	void resetPassword(String email, AsyncHttpResponseHandler handler);

	void changePassword(String username, String oldPassword, String newPassword, AsyncHttpResponseHandler handler);

	/**
	 * A null subscribe leaves the choice out of the request.
	 */
	void subscribe(String username, Boolean subscribe, AsyncHttpResponseHandler handler);
	}
