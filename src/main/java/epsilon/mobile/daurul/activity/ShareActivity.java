package epsilon.mobile.daurul.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the dawah page given by res_index to Android's share chooser: the picture for pages 1
 * to 7, the video's link for page 0. It shows nothing of its own.
 */
public class ShareActivity extends Activity {
	private static final String ASSETS_SCHEME = "assets://";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String resource = OneMinuteDawahActivity.IMAGE_RESOURCE_ASSETS[getIntent().getIntExtra("res_index", 0)];
		Intent send = new Intent(Intent.ACTION_SEND);
		if (resource.startsWith(ASSETS_SCHEME)) {
			try {
				send.setType("image/jpeg");
				send.putExtra(Intent.EXTRA_STREAM, copyToShareDir(resource.substring(ASSETS_SCHEME.length())));
				send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (IOException e) {
				finish();
				return;
			}
		} else {
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, resource);
		}
		startActivity(Intent.createChooser(send, null));
		finish();
	}

	private Uri copyToShareDir(String assetPath) throws IOException {
		File dir = new File(getCacheDir(), "share");
		dir.mkdirs();
		File file = new File(dir, new File(assetPath).getName());
		InputStream in = getAssets().open(assetPath);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
	}
}
