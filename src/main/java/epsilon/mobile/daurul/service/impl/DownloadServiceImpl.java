/*
 * Posts the magazine API's download requests for an issue cover, an issue's content list and a
 * file by key, and separately queues a URL with the system DownloadManager. The three posts only
 * send the request; whatever the server returns goes to the caller's handler unprocessed.
 */
package epsilon.mobile.daurul.service.impl;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.service.DownloadService;

import java.io.File;

public class DownloadServiceImpl extends BaseServiceImpl implements DownloadService{

	public void getAndSaveCoverImage(String issue, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("issue", issue); 
		postData(BASE_API_URL + "/download/cover/", params, handler);			
	}
	
	public void getAndSaveListContent(String issue, String token, String type, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("issue", issue);     
		// token and type are optional; a null leaves them out, so with both null the request
		// carries only issue.
		if(token != null) params.put("token", token);     
		if(type != null) params.put("type", type); 
		postData(BASE_API_URL + "/download/list/", params, handler);			
	}
	
	public void getFileByKey(String key, String token, Boolean preview, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("key", key);     
		// A null token or preview flag is left out of the request.
		if(token != null) params.put("token", token); 
		if(preview != null) params.put("preview", preview.toString());
		postData(BASE_API_URL + "/download/file/", params, handler);			
	}

    /**
     * Queues url with the system DownloadManager, allowed on Wi-Fi or mobile data but not while
     * roaming, saving to sample_files/test.jpg in public external storage; every call targets the
     * same file name.
     */
    public void downloadFile(Context context, String url) {

        File direct = new File(Environment.getExternalStorageDirectory()
                + "/sample_files");

        // Creates the folder ahead of time so the destination directory set below exists.
        if (!direct.exists()) {
            direct.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Demo")
                .setDescription("Something useful. No, really.")
                .setDestinationInExternalPublicDir("/sample_files", "test.jpg");


        // The id enqueue returns is not kept, so progress and completion are left entirely to the
        // system service.
        mgr.enqueue(request);

    }
}
