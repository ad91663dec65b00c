/*
 * Declares catalogue lookups for apps, categories, series and issues, plus the issues already
 * purchased. Every method returns void and hands its outcome to an AsyncHttpResponseHandler, so
 * callers read results in the handler's callbacks rather than from a return value.
 */
package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

public interface InfoService {
	public void getAppInfo(String appId, AsyncHttpResponseHandler handler);
	
	public void getCategories(AsyncHttpResponseHandler handler);
	
	public void getApps(String publisherId, AsyncHttpResponseHandler handler);
	
	public void getSeries(String appId, AsyncHttpResponseHandler handler);
	
	public void getSeriesInfo(String seriesId, AsyncHttpResponseHandler handler);
	
	/**
	 * categories and section are lists, so several values can be given in one query.
	 */
	public void getIssues(String seriesId, List<String> categories, List<String> section, AsyncHttpResponseHandler handler);
	
	public void getIssueInfo(String issueId, AsyncHttpResponseHandler handler);
	
	/**
	 * Takes no id, unlike the other lookups, so its scope is set elsewhere.
	 */
	public void getPurchasedIssues(AsyncHttpResponseHandler handler);
}
