/*
 * Fetches one issue's details from the info service and copies them into the IssueInfo object,
 * then tells the RequestMonitor whether this worked. init must run first, because run reads the
 * issue id through the weak reference that init creates. The response handler parses the JSON and
 * sets name, description, author, price tier and product id on the same IssueInfo. The issue and
 * the row are held weakly, so the getters return null once those objects are gone.
 */
package epsilon.mobile.daurul.task;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import epsilon.mobile.daurul.customed.UpdatableIssueRow;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.service.InfoService;
import epsilon.mobile.daurul.service.impl.InfoServiceImpl;
import epsilon.mobile.daurul.util.RequestMonitor;

import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.json.JSONObject;

public class IssueInfoTask implements Runnable {

	private WeakReference<IssueInfo> mIssueWeakRef;
	private WeakReference<UpdatableIssueRow> mRow;
	private RequestMonitor mRequestMonitor;
	
	public IssueInfoTask() {
		mRequestMonitor = RequestMonitor.getInstance();
	}
	
	@Override
	public void run() {
		InfoService service = new InfoServiceImpl();
		// The issue is read through its weak reference here and again in every callback, so the
		// IssueInfo has to stay reachable until the response arrives.
		service.getIssueInfo(mIssueWeakRef.get().getIssueId(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final String rs) {
						try {
							JSONObject json = new JSONObject(rs);
							
							// Only a response whose code is "-1" is applied; any other code leaves
							// the issue unchanged and calls neither monitor callback.
							if(json.getString("code").equals("-1")) {
								
								IssueInfo issue = mIssueWeakRef.get();
								
								issue.setName(json.getString("name"));
								issue.setDescription(json.getString("description"));
								// A JSON null author becomes an empty string, while a missing
								// name, description, pricetier or product_id throws and is
								// reported as a failure below.
								issue.setAuthor(json.isNull("author")? "" : json.getString("author"));
								issue.setPriceTier(json.getString("pricetier"));
								issue.setProductId(json.getString("product_id"));
												
								mRequestMonitor.onGetIssueSuccess(IssueInfoTask.this);
							}
						} catch (Exception e) {
							// Any parse error, including a missing key, reports failure through
							// onGetIssueFailed, which takes no task argument.
							Log.e("IssueInfoTask::run", "Failed to get info of issue " + mIssueWeakRef.get().getIssueId(), e);
							mRequestMonitor.onGetIssueFailed();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable e) {

						Log.e("StoreFragment::onCreateView", "Failed to get info of issue " + mIssueWeakRef.get().getIssueId(), e);
						
						mRequestMonitor.onGetIssueFailed();
					}

				});
	}
	
	/**
	 * The monitor, the issue and the row are set together, so one task instance can be reused for
	 * another issue by calling init again.
	 */
	public void init(RequestMonitor rm, IssueInfo issue, UpdatableIssueRow row) {
		mRequestMonitor = rm;
		mIssueWeakRef = new WeakReference<IssueInfo>(issue);
		mRow = new WeakReference<UpdatableIssueRow>(row);
	}

	public IssueInfo getRefIssue() {
		return mIssueWeakRef != null? mIssueWeakRef.get() : null;
	}

	public UpdatableIssueRow getRefRow() {
		return mRow != null? mRow.get() : null;
	}

}
