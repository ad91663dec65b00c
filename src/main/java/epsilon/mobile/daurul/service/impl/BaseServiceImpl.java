/*
 * Holds the server URLs and posts each request on its own short-lived AsyncHttpClient for the
 * service classes built on it. Every post registers its response handler in a static set, runs the
 * request on a one-thread pool that ends after that request, and then removes the handler on the
 * main thread. The daurul.server system property, read once when the class loads, replaces the
 * host of every base URL.
 */
package epsilon.mobile.daurul.service.impl;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BaseServiceImpl {
	/**
	 * Synchronized because handlers are added on the calling thread and removed on the main
	 * thread; adding the same handler twice keeps one entry, which the first of its requests to
	 * finish removes.
	 */
	private static final Set<AsyncHttpResponseHandler> IN_FLIGHT = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
	/**
	 * Used by the issue, comment, rating, purchase, download, info and token services; the URL_
	 * constants below build on the user-account base instead. With daurul.server set to H this
	 * becomes H/api/v1, the same value as BASE_CONTENT_API_URL, since every base shares the one
	 * property.
	 */
	protected static final String BASE_API_URL = server("https://magazine-api.example") + "/api/v1";
    public static final String BASE_USER_ACCOUNT_API_URL = server("https://video-portal.example") + "/api";
    public static final String BASE_MEMBERS_API_URL = server("https://members.example") + "/api";
    public static final String BASE_CONTENT_API_URL = server("https://content.example") + "/api/v1";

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
	 * The system property daurul.server (scheme and host) stands in for all the servers' hosts.
	 */
	private static String server(String host) {
		// Read during static initialization only, so setting the property later has no effect on
		// the constants.
		return System.getProperty("daurul.server", host);
	}

	/**
	 * The client's handler reaches its response handler through a weak reference only, so a
	 * garbage collection between the response and the main thread handling it would lose the
	 * result. Each response handler is held here until its request's last message is handled.
	 */
	private static AsyncHttpClient newClient(final AsyncHttpResponseHandler handler) {
		// Added before the request is posted, so the handler is held from the moment the client
		// could first deliver to it.
		IN_FLIGHT.add(handler);
		AsyncHttpClient client = new AsyncHttpClient();
		// One core thread, one maximum and an unbounded queue: the request runs on a thread this
		// pool alone owns, and no other post shares it.
		client.setThreadPool(new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected void afterExecute(Runnable request, Throwable error) {
				// Removal is posted to the main looper instead of done here, so it is queued
				// behind any messages the request already posted to that looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						IN_FLIGHT.remove(handler);
					}
				});
				// Shuts the pool down after its only request so its thread can end; the client is
				// therefore good for one post, which is why each post builds a new one.
				shutdown();
			}
		});
		return client;
	}

	protected void postData(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		AsyncHttpClient client = newClient(handler);
		client.post(url, params, handler);
	}
	
	/**
	 * Like postData, but the request carries the cookies in persistentCookieStore and any cookies
	 * the response sets are stored back into it.
	 */
	protected void postDataAndStoreCookies(String url, RequestParams params, PersistentCookieStore persistentCookieStore, AsyncHttpResponseHandler handler) {
		AsyncHttpClient client = newClient(handler);
		client.setCookieStore(persistentCookieStore);
		client.post(url, params, handler);
	}
}
