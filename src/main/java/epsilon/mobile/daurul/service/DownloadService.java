/*
 * Declares downloads for issue content, cover images and key-addressed files; every method returns
 * void, so results reach the caller only through the given AsyncHttpResponseHandler.
 */
package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

public interface DownloadService {
	public void getAndSaveListContent(String issueId, String token, String fileType,
			AsyncHttpResponseHandler handler);
	public void getAndSaveCoverImage(String issueId, AsyncHttpResponseHandler handler);
	public void getFileByKey(String key, String token, Boolean preview, AsyncHttpResponseHandler handler);
}
