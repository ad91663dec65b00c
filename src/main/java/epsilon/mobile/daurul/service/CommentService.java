/*
 * Declares comment operations on an issue, reading them a page at a time or posting new text, with
 * each result delivered through an async handler.
 */
package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

public interface CommentService {
	public void getComment(String issueId, Integer page, Integer numberPerPage, AsyncHttpResponseHandler handler)
			throws Exception;
	
	public void commentOnIssue(String issueId, String content, AsyncHttpResponseHandler handler) throws Exception ;
}
