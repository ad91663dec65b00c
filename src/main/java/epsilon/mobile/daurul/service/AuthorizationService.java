/*
 * Declares a token request that takes a receipt string and reports back through an async HTTP
 * handler.
 */
package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

public interface AuthorizationService {
	public void requestToken(String receipt, AsyncHttpResponseHandler handler) throws Exception;
}
