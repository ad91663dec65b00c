/*
 * Declares rating an issue with a Double score and reading its rating back, both reported through
 * an async handler and both declared to throw Exception.
 */
package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

public interface RatingService {
	public void rateIssue(String issueId, Double point, AsyncHttpResponseHandler handler)
			throws Exception;

	public void getRatingPoint(String issueId, AsyncHttpResponseHandler handler) throws Exception ;
}
