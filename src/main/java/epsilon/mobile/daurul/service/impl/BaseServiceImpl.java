package epsilon.mobile.daurul.service.impl;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Shared base for the services. Paths under BASE_API_URL end with a slash. Those under
 * BASE_USER_ACCOUNT_API_URL do not.
 */
public class BaseServiceImpl {
	protected static final String BASE_API_URL = "https://magazine-api.example/api/v1";
    public static final String BASE_USER_ACCOUNT_API_URL = "https://video-portal.example/api";

    // user account and video api urls
    public static final String URL_LOGIN = BASE_USER_ACCOUNT_API_URL + "/login";
    public static final String URL_REGISTER = BASE_USER_ACCOUNT_API_URL + "/register";
    public static final String URL_RESET_PASSWORD = BASE_USER_ACCOUNT_API_URL + "/resetpassword";
    public static final String URL_CHANGE_PASSWORD = BASE_USER_ACCOUNT_API_URL + "/changepassword";
    public static final String URL_VIDEO_LIST = BASE_USER_ACCOUNT_API_URL + "/video";
    public static final String URL_VIDEO_GET_LINK = BASE_USER_ACCOUNT_API_URL + "/getlink";
    public static final String URL_SUBCRIBE = BASE_USER_ACCOUNT_API_URL + "/subscribe";
    public static final String URL_SUBCRIBE_INFO = BASE_USER_ACCOUNT_API_URL + "/subscribeinfo";
    public static final String URL_CATEGORY = BASE_USER_ACCOUNT_API_URL + "/category";
    public static final String URL_PURCHASED_VIDEO_LIST = BASE_USER_ACCOUNT_API_URL + "/getPaidVideo";
    public static final String URL_BUY_VIDEO = BASE_USER_ACCOUNT_API_URL + "/buyvideo";

	/**
	 * A new client is used per request, so no cookies or settings carry over between calls.
	 */
	protected void postData(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, handler);
	}
	
	/**
	 * Attaching the store sends its saved cookies with the request and keeps any cookies the
	 * response sets.
	 */
	protected void postDataAndStoreCookies(String url, RequestParams params, PersistentCookieStore persistentCookieStore, AsyncHttpResponseHandler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(persistentCookieStore);
		client.post(url, params, handler);
	}
}
