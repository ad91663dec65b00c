/*
 * Plays the video whose address comes in the "video_url" extra using Vitamio's VideoView. Setup
 * stops early if the Vitamio library check fails or the intent has no extras, and a null or empty
 * address shows a toast and closes the screen. Playback starts in the prepared callback, which
 * also hides the loading spinner.
 */
package epsilon.mobile.daurul.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.util.Log;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

public class VitamioPlayerActivity extends Activity {

	private ProgressBar prbLoading;
	private String path = "";
	private Bundle mExtras;
	private VideoView mVideoView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Nothing is set up when checkVitamioLibs returns false.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		setContentView(R.layout.videoview);
		mExtras = getIntent().getExtras();
		if (mExtras != null) {
			path = mExtras.getString("video_url");
			mVideoView = (VideoView) findViewById(R.id.surface_view);
			prbLoading = (ProgressBar) findViewById(R.id.prb_loading);
			if (path == null || path.length() == 0) {

				Toast.makeText(this, "Invalid Video URL. Please try again!", Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}
			Log.e("path = " + path);
			
			mVideoView.setVideoURI(Uri.parse(path));

			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(mVideoView);

			mVideoView.setMediaController(new io.vov.vitamio.widget.MediaController(this));

			// Buffer size is 8192 * 1024 = 8,388,608 bytes, or 8 MB.
			mVideoView.setBufferSize(8192 * 1024);
			mVideoView.requestFocus();
			mVideoView.setZOrderOnTop(true);
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// Once prepared, playback runs at normal speed and the spinner is hidden, so
					// it stays visible if preparation never completes.
					mediaPlayer.setPlaybackSpeed(1.0f);
					mediaPlayer.start();
					prbLoading.setVisibility(View.GONE);
					
				}
			});
			mVideoView.start();
		}

	}
}
