/*
 * Downloads an issue's PDF in the background and drives the pause/resume and cancel buttons inside
 * a menu layout. startDownload (after setKey) runs a DownloadPdfFileAsyncTask that posts the key
 * and streams the response into "<issueId>.pdf", publishing a percentage to the menu's percent
 * text. The volatile status field is shared by the UI thread and the background thread: button
 * clicks change it, and the read loop checks it on every chunk so it can stop. The input stream
 * and the byte count outlive one task, so a new task started by resume appends to the same file
 * from the same stream. Results go to the DownloadContext callbacks.
 */
package epsilon.mobile.daurul.util;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.service.LocalService;
import epsilon.mobile.daurul.service.impl.BaseServiceImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class IssueDownloadManager implements View.OnClickListener {
	
	private static final String PAPYRUS_FILE_DOWNLOAD_URL = BaseServiceImpl.BASE_CONTENT_API_URL + "/download/file/";
	
	// Download status
	private static final String COMPLETE_STATUS = "complete";
	private static final String FAIL_STATUS = "fail";
	private static final String CANCEL_STATUS = "cancel";
	private static final String RESUME_STATUS = "resume";
	private static final String PAUSE_STATUS = "pause";
	
	private RelativeLayout menu;
	/**
	 * Written by onClick on the UI thread and read by the background loop; volatile makes each
	 * change visible to the loop before its next chunk.
	 */
	private volatile String status;
	private IssueInfo mIssue;
	private String key;
	/**
	 * Total bytes written so far across every task run; zero means the next run is a fresh
	 * download, not a resume.
	 */
	private long downloaded = 0;
	public String lastModified;
	/**
	 * Content length taken from the first response and used as the percentage base and the Range
	 * end for later requests.
	 */
	private long fileSize;
	/**
	 * Opened by the first run and kept open while paused, so a resumed run continues reading where
	 * the paused run stopped.
	 */
	private InputStream is;
	private DownloadPdfFileAsyncTask mDownloadTask;
	private DownloadContext mDownloadCtx;
	
	public IssueDownloadManager(RelativeLayout menuWrapper, IssueInfo issue, DownloadContext dct) {
		menu = menuWrapper;
		// Both buttons report to this manager's onClick, which tells them apart by view id.
		menu.findViewById(R.id.pause_resume).setOnClickListener(this);
		menu.findViewById(R.id.cancel).setOnClickListener(this);
		mIssue = issue;
		mDownloadCtx = dct;
	}
	
	public void setKey(String k) { key = k; }
	
	/**
	 * Manage download context info
	 *
	 */
	public interface DownloadContext {
		/**
		 * Callbacks for the host: onCancel is called right after the cancel click, and the other
		 * three are called from onPostExecute according to the final status.
		 */
		void onCancel(IssueInfo issue);
		void onDownloadCompleted(IssueInfo issue, RelativeLayout view);
		void handleFailedDownload(View view, IssueInfo issue);
		void handleCanceledDownload(View view, IssueInfo issue);
	}
	
	/**
	 * setKey must be called first, because the key is posted as the request form field.
	 */
	public void startDownload() {
		mDownloadTask = new DownloadPdfFileAsyncTask();
		mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { key, mIssue.getIssueId() });
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pause_resume:
			// The state toggles between pause and resume; a null status (no run yet) counts as not
			// paused and becomes PAUSE. For example, during a download RESUME becomes PAUSE, which
			// ends the loop, and a second click turns it back to RESUME.
			status = PAUSE_STATUS.equals(status) ? RESUME_STATUS : PAUSE_STATUS;
			((ImageView)menu.findViewById(R.id.pause_resume)).setImageResource(status.equals(RESUME_STATUS)? R.drawable.pause_btn : R.drawable.resume_btn);
			
			// An AsyncTask runs only once, so resuming builds a new task instead of restarting the
			// old one.
			if(status.equals(RESUME_STATUS)) resumeDownload();
			
			break;
		case R.id.cancel:
			try {
				// The status is set before the task is cancelled, so the read loop ends at its
				// next check even if the interrupt does not stop a blocking read.
				status = CANCEL_STATUS;
				mDownloadTask.cancel(true);
				mDownloadCtx.onCancel(mIssue);
				Log.i("Download pdf file", "Cancel button clicked");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	private void resumeDownload() {
		mDownloadTask = new DownloadPdfFileAsyncTask();
		mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{key, mIssue.getIssueId()});
	}
	
	private class DownloadPdfFileAsyncTask extends AsyncTask<String, String, String> {
		
		private static final int BUFFER_SIZE = 1024;

		@Override
		protected String doInBackground(String... args) {
			try {
				// Each run marks itself as downloading, which also changes a paused status back so
				// the loop can run.
				status = RESUME_STATUS;
				HttpPost httppost = new HttpPost(PAPYRUS_FILE_DOWNLOAD_URL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("key", key));
				httppost.setEntity(new UrlEncodedFormEntity(params));
				// On a resumed run a Range header is built from the file on disk; for example,
				// with 5000 bytes saved and fileSize 20000 it sends "bytes=5000-20000".
				if(downloaded > 0) {
					File file = new File(LocalService.LOCAL_DIRECTORY + mIssue.getIssueId() + ".pdf");
					httppost.addHeader("Range", "bytes=" + String.valueOf(file.length()) + "-" + fileSize);
					Log.i("Pdf download file", "Add header " + file.length() + " - " + downloaded);
				}
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httppost);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					FileOutputStream fos;
					String filePath = LocalService.LOCAL_DIRECTORY + mIssue.getIssueId() + ".pdf";
					
					// Only the first run records the size, truncates the file and opens the
					// stream; later runs open the file to append.
					if(downloaded == 0) {
						fileSize = entity.getContentLength();
						fos = new FileOutputStream(filePath);
						is = new BufferedInputStream(entity.getContent());
					} else {
						// a resumed download keeps reading from the stream opened by the first request
						fos = new FileOutputStream(filePath, true);
						Log.i("Pdf download file", "Add header " + downloaded);
					}
					Log.i("Pdf download file", "File size " + entity.getContentLength());
					BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
					byte[] data = new byte[BUFFER_SIZE];
					int count;
					// Status is checked before each read of up to 1024 bytes, so a pause or cancel
					// stops within one chunk and the stream is left where it stopped.
					while(status.equals(RESUME_STATUS) && (count = is.read(data, 0, BUFFER_SIZE)) != -1) {
						downloaded += count;
						fos.write(data, 0, count);
						// The percentage is truncated to an int; for example, 5120 of 20480 bytes
						// gives "25%".
						publishProgress(String.valueOf((int)((double)downloaded/(double)fileSize*100.)) + "%");
					}
					
					fos.flush();
					fos.close();
					
					Log.i("Download pdf file", "Executed with status " + status);
					
					// RESUME still being set means the loop ended at end of stream, so the
					// download counts as complete and only then is the stream closed.
					if(status.equals(RESUME_STATUS)) {
						status = COMPLETE_STATUS;
						
						is.close();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				status = FAIL_STATUS;
				return "error";
			} catch (IOException e) {
				e.printStackTrace();
				status = FAIL_STATUS;
				return "error";
			} catch (Exception e) {
				Log.e("error", "error", e);
				status = FAIL_STATUS;
				return "error";
			}
			
			return "executed";
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			// Progress is shown only while downloading, so a value queued before a pause or cancel
			// does not overwrite the label.
			if(status.equals(RESUME_STATUS)) {
				TextView percent = ((TextView)menu.findViewById(R.id.percent));
				percent.setText(values[0]);
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.d("DownloadPdfFile", "Asynctask executed with status " + status);
			
			// PAUSE and RESUME fall through every branch, so a paused run reports nothing and
			// waits for resumeDownload.
			if(status.equals(COMPLETE_STATUS)) {
				mDownloadCtx.onDownloadCompleted(mIssue, menu);
				
				Log.i("Download pdf file", "A pdf file has been download successfully");
			} else if(status.equals(CANCEL_STATUS)) {
				Log.d("DownloadPdfFile", "Cancel downloading issue " + mIssue.getIssueId());
				
				mDownloadCtx.handleCanceledDownload(menu, mIssue);
			} else if(status.equals(FAIL_STATUS)) {
				mDownloadCtx.handleFailedDownload(menu, mIssue);
			}
			
			
		}
	}
}
