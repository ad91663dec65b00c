/*
 * Posts the magazine API's catalogue requests: publisher apps, app details, series, issues and
 * categories, plus purchased issues, which go out with the cookies in LoginCookieStore. Each
 * method builds its form fields and hands the reply, unparsed, to the caller's handler.
 */
package epsilon.mobile.daurul.service.impl;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.common.LoginCookieStore;
import epsilon.mobile.daurul.service.InfoService;

import java.util.List;

public class InfoServiceImpl extends BaseServiceImpl implements InfoService {

	public void getApps(String publisherId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("publisher", publisherId); 
		postData(BASE_API_URL + "/info/allapps/", params, handler);			
	}
	
	public void getAppInfo(String appId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("app", appId);     
		postData(BASE_API_URL + "/info/app/", params, handler);					
	}
	
	/**
	 * Posts to the same info/series endpoint as getSeriesInfo; the two differ only in sending app
	 * here and series there.
	 */
	public void getSeries(String appId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("app", appId); 
		postData(BASE_API_URL + "/info/series/", params, handler);			
	}

	public void getSeriesInfo(String seriesId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("series", seriesId);     
		postData(BASE_API_URL + "/info/series/", params, handler);			
	}
	
	public void getIssues(String seriesId, List<String> categories, List<String> section, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("series", seriesId);
		// Lists go out as their toString text, e.g. a list of a and b is sent as [a, b]; a null
		// list is sent as an empty string rather than left out.
		params.put("categories", categories != null ? categories.toString() : "");  
		params.put("section", section != null ? section.toString() : "");  
		postData(BASE_API_URL + "/info/allissues/", params, handler);			
	}
	
	public void getIssueInfo(String issueId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("issue", issueId);     
		postData(BASE_API_URL + "/info/issue/", params, handler);			
	}
	
	public void getPurchasedIssues( AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams(); 
		// Carries no parameters; the server sees only the cookies held in the login store, and
		// cookies set by the reply are written back to it.
		postDataAndStoreCookies(BASE_API_URL + "/info/purchased/", params, LoginCookieStore.getCookieStore(), handler);			
	}
	
	public void getCategories(AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();   
		postData(BASE_API_URL + "/info/categories/", params, handler);			
	}
}
