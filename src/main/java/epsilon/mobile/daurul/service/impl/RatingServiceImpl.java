/*
 * Posts an issue rating, or asks for an issue's rating, leaving the reply to the caller's handler.
 */
package epsilon.mobile.daurul.service.impl;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.service.RatingService;

public class RatingServiceImpl extends BaseServiceImpl implements RatingService {
	public void rateIssue(String issueId, Double point, AsyncHttpResponseHandler handler) throws Exception {
		RequestParams params = new RequestParams();
		params.put("issue", issueId);
		// point is required: a null point throws NullPointerException before any request is made;
		// 4.5 goes out as 4.5 and 4 as 4.0.
		params.put("point", point.toString());
		postData(BASE_API_URL + "/rate/issue/", params, handler);			
	}
	
	public void getRatingPoint(String issueId, AsyncHttpResponseHandler handler) throws Exception {
		RequestParams params = new RequestParams();
		params.put("issue", issueId);
		postData(BASE_API_URL + "/rate/get/", params, handler);			
	}
}
