// Stand-in for Vitamio's media player: no decoding, it only keeps the playback state and speed
// that VideoView reports through OnPreparedListener.
package io.vov.vitamio;

public class MediaPlayer {
	private boolean playing;
	private float speed = 1.0f;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mediaPlayer);
	}

	public void setPlaybackSpeed(float speed) {
		this.speed = speed;
	}

	public void start() {
		playing = true;
	}

	public void pause() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}
}
