/*
 * Posts a comment on an issue, or fetches a page of an issue's comments, leaving each reply
 * unparsed to the caller's handler.
 */
package epsilon.mobile.daurul.service.impl;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.service.CommentService;

public class CommentServiceImpl extends BaseServiceImpl implements CommentService {
	public void commentOnIssue(String issueId, String comment, AsyncHttpResponseHandler handler) throws Exception {
		RequestParams params = new RequestParams();
		params.put("issue", issueId);
		params.put("comment", comment); 
		postData(BASE_API_URL + "/comment/issue/", params, handler);
	}
	
	public void getComment(String issueId, Integer page, Integer numberPerPage, AsyncHttpResponseHandler handler) throws Exception {
		RequestParams params = new RequestParams();
		params.put("issue", issueId);
		// page and numberPerPage are optional: a null leaves page or npp out, e.g. page 2 with a
		// null size sends only issue and page=2.
		if (page != null) params.put("page", page.toString());
		if (numberPerPage != null) params.put("npp", numberPerPage.toString());
		postData(BASE_API_URL + "/comment/get/", params, handler);
	}
}
