/*
 * Sends user-account requests (registration, login, logout, newsletter subscription, password
 * change and reset) to the remote account APIs. Each method builds a RequestParams form from its
 * arguments and posts it through the inherited postData or postDataAndStoreCookies, passing the
 * caller's handler straight through so the response is handled asynchronously by the caller. Login
 * and logout go through the shared LoginCookieStore, so cookies from those responses are kept for
 * later requests. Methods on the members API send passwords as Crypto.md5 hashes, while the
 * content-API registration sends the password as given.
 */
package epsilon.mobile.daurul.service.impl;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.common.LoginCookieStore;
import epsilon.mobile.daurul.service.UserAccountService;

import io.vov.vitamio.utils.Crypto;

public class UserAccountServiceImpl extends BaseServiceImpl implements UserAccountService{
	
	@Override
	public void register(String username, String password, String app, String email, String firstName, String lastName, String sex, String dob, String country, String interest, AsyncHttpResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("username", username);
	    params.put("password", password);
	    params.put("app", app);
	    params.put("email", email);
	    params.put("first_name", firstName);
	    params.put("last_name", lastName);
	    params.put("sex", sex);
	    params.put("dob", dob);
	    params.put("country", country);
	    params.put("interest", interest);
	    
	    try {
			postData(BASE_CONTENT_API_URL + "/account/new/", params, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void register(String username, String password, String email, String accessCode, String app, AsyncHttpResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("username", username);
	    params.put("password", Crypto.md5(password));
		params.put("email", email);
		params.put("app", app);
		// The membercode field is added only when an access code is supplied, so a null code
		// registers without one.
		if(accessCode != null)
			params.put("membercode", accessCode);
		
		postData(BASE_MEMBERS_API_URL + "/register", params, handler);
	}

	@Override
	public void logout(String username, AsyncHttpResponseHandler handler) {
		try {
			RequestParams param = new RequestParams();
			param.put("username", username);
			// Logout uses the same cookie store as login, so cookies set by the logout response
			// replace those kept from the login.
			postDataAndStoreCookies(BASE_CONTENT_API_URL + "/account/logout/", param, LoginCookieStore.getCookieStore(), handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void subscribe(String username, Boolean subscribe, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("username", username);
	    // A null subscribe leaves is_subscribe out of the form entirely; true sends "1" and false
	    // sends "0".
	    if(subscribe != null) params.put("is_subscribe",  subscribe? "1" : "0");
	    
	    try {
			postData(BASE_CONTENT_API_URL + "/account/subscribe/news/", params, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void login(String username, String password,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("username", username);
	    params.put("password", Crypto.md5(password));
	    // Cookies returned by the login response go into the shared LoginCookieStore for later
	    // authenticated calls.
	    postDataAndStoreCookies(BASE_MEMBERS_API_URL + "/login", params, LoginCookieStore.getCookieStore(), handler);
	}

	@Override
	public void changePassword(String username, String oldPassword, String newPassword, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("username", username);
	    // Both the current and the new password are md5-hashed, under the fields password and
	    // newpassword.
	    params.put("password", Crypto.md5(oldPassword));
	    params.put("newpassword", Crypto.md5(newPassword));
	    
	    postData(BASE_MEMBERS_API_URL + "/changepassword", params, handler);
	}


	@Override
	public void resetPassword(String email, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		
		postData(BASE_MEMBERS_API_URL + "/resetpassword", params, handler);
	}
}
