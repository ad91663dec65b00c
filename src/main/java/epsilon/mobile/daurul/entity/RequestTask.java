/*
 * Pairs an issue id with an AsyncHttpResponseHandler in one mutable holder, so both can be passed
 * around together.
 */
package epsilon.mobile.daurul.entity;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class RequestTask {
	private String issueId;
	private AsyncHttpResponseHandler handler;

	public RequestTask(String issueId, AsyncHttpResponseHandler handler) {
		this.setIssueId(issueId);
		this.setHandler(handler);
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public AsyncHttpResponseHandler getHandler() {
		return handler;
	}

	public void setHandler(AsyncHttpResponseHandler handler) {
		this.handler = handler;
	}

}
