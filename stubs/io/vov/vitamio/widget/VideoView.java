// Stand-in for Vitamio's VideoView, a video renderer that can't be had here: it keeps the URI
// and whether it plays, reports prepared once started with a URI, and renders a black frame.
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private Uri uri;
	private boolean prepared;
	private MediaPlayer.OnPreparedListener onPreparedListener;

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	public void setVideoURI(Uri uri) {
		this.uri = uri;
		prepared = false;
	}

	public Uri getVideoURI() {
		return uri;
	}

	public void setMediaController(MediaController controller) {
		controller.setAnchorView(this);
	}

	public void setBufferSize(int bufferSize) {
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void start() {
		mediaPlayer.start();
		if (!prepared && uri != null) {
			post(new Runnable() {
				@Override
				public void run() {
					prepared = true;
					if (onPreparedListener != null) {
						onPreparedListener.onPrepared(mediaPlayer);
					}
				}
			});
		}
	}

	public void pause() {
		mediaPlayer.pause();
	}

	/** Nothing is decoded, so there is no position to move. */
	public void seekTo(long msec) {
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
}
