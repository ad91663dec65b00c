/*
 * Posts a receipt to the magazine API's request/token endpoint and leaves the reply, unparsed, to
 * the caller's handler.
 */
package epsilon.mobile.daurul.service.impl;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.service.AuthorizationService;

public class AuthorizationServiceImpl extends BaseServiceImpl implements AuthorizationService {
	public void requestToken(String receipt, AsyncHttpResponseHandler handler) throws Exception {
		RequestParams params = new RequestParams();
		params.put("receipt", receipt); 
		postData(BASE_API_URL + "/request/token/", params, handler);			
	}
}
