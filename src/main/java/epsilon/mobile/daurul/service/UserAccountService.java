package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Every method is asynchronous, and its outcome is delivered only through the given handler.
 */
public interface UserAccountService {

	void login(String username, String password, AsyncHttpResponseHandler handler);

	void logout(String token, AsyncHttpResponseHandler handler);

	void register(String username, String password, String firstName, String lastName, String email,
				  AsyncHttpResponseHandler handler);

	/**
	 * Same as the shorter register, plus phone and postal address fields.
	 */
	void register(String username, String password, String firstName, String lastName, String email, String phone, String address, String city, String country, String zip, AsyncHttpResponseHandler handler);

	void resetPassword(String email, AsyncHttpResponseHandler handler);

	void changePassword(String token, String username, String newPassword, AsyncHttpResponseHandler handler);

	void subscribe(String receiptData, Boolean subscribe, AsyncHttpResponseHandler handler);
	}
