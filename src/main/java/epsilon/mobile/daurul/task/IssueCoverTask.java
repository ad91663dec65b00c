/*
 * Downloads one issue's cover image into the local directory as "<issueId>.jpg" and reports the
 * result to a RequestMonitor. init must be called before run to set the issue id, the monitor and
 * the row; run starts the asynchronous download and returns at once. The row is held only weakly,
 * so getRefRow may return null once it is gone.
 */
package epsilon.mobile.daurul.task;

import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import epsilon.mobile.daurul.customed.UpdatableIssueRow;
import epsilon.mobile.daurul.service.DownloadService;
import epsilon.mobile.daurul.service.LocalService;
import epsilon.mobile.daurul.service.impl.DownloadServiceImpl;
import epsilon.mobile.daurul.util.RequestMonitor;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.Header;

public class IssueCoverTask implements Runnable {
	private RequestMonitor mRequestMonitor;
	private String issueId;
	private WeakReference<UpdatableIssueRow> mRow;
	
	/**
	 * The singleton monitor is the default, and init replaces it with the one passed in.
	 */
	public IssueCoverTask() {
		mRequestMonitor = RequestMonitor.getInstance();
	}
	
	@Override
	public void run() {
		getCover();
	}

	private void getCover() {
		DownloadService service = new DownloadServiceImpl();
		// The target file is named after the issue id, so a later download of the same cover
		// writes to the same path.
		service.getAndSaveCoverImage(issueId, new FileAsyncHttpResponseHandler(new File(LocalService.LOCAL_DIRECTORY + issueId + ".jpg")) {

			@Override
			public void onSuccess(File file) {
				// The task itself is passed back so the monitor can read its issue id and row.
				mRequestMonitor.onGetIssueCoverSuccess(IssueCoverTask.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable e) {
				
				Log.e("IssueCoverTask::onFailure", "Failed to get cover of issue " + issueId, e);
				
				// the next request for this cover tries again
				mRequestMonitor.onGetIssueCoverFailed(IssueCoverTask.this);
			}
			
		});
	}
	
	public void init(RequestMonitor rm, String iId, UpdatableIssueRow row) {
		mRequestMonitor = rm;
		issueId = iId;
		mRow = new WeakReference<UpdatableIssueRow>(row);
	}

	public UpdatableIssueRow getRefRow() {
		return mRow != null? mRow.get() : null;
	}
	
	public String getIssueId() {
		return issueId;
	}
}
