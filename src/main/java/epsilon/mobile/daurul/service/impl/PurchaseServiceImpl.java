/*
 * Posts issue purchases, subscription purchases and subscription cancellations to the magazine API
 * with their receipt or token, leaving each reply to the caller's handler. Optional Boolean flags
 * are sent as the text true or false and left out when null.
 */
package epsilon.mobile.daurul.service.impl;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.service.PurchaseService;

public class PurchaseServiceImpl extends BaseServiceImpl implements PurchaseService {
	public void purchaseIssue(String fullkey, String receipt, Boolean debug, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("issue", fullkey);
		params.put("receipt", receipt);
		if(debug != null) params.put("debug", debug.toString());
		// Added on every issue purchase, whatever debug is.
		params.put("environment", "android");
		postData(BASE_API_URL + "/purchase/issue/", params, handler);			
	}
	
	public void purchaseSubcription(String app, String receipt, Boolean subscribeSeries, String series, Boolean debug, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("app", app); 
		params.put("receipt", receipt);
		if(subscribeSeries != null) params.put("subscribe_series", subscribeSeries.toString());
		// series is sent only when subscribeSeries is true: false sends subscribe_series=false and
		// no series, and null sends neither.
		if(subscribeSeries != null && subscribeSeries) params.put("series", series);
		if(debug != null) params.put("debug", debug.toString());
		postData(BASE_API_URL + "/purchase/subscription/", params, handler);			
	}
	 
	/**
	 * Uses the same subscription URL as purchaseSubcription; this request carries token and the
	 * optional force flag instead of a receipt.
	 */
	public void cancelSubscription(String token, String app, Boolean subscribeSeries, String series, Boolean force, Boolean debug, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("app", app);    
		if(subscribeSeries != null) params.put("subscribe_series", subscribeSeries.toString()); 
		if(subscribeSeries != null && subscribeSeries) params.put("series", series);
		if(force != null) params.put("force", force.toString());
		if(debug != null) params.put("debug", debug.toString());
		postData(BASE_API_URL + "/purchase/subscription/", params, handler);			
	}
}
