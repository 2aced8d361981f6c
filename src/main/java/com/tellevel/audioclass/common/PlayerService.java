package com.tellevel.audioclass.common;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.tellevel.audioclass.utils.LogUtil;

/**
 * Plays one chapter at a time and reports through UIEvent: 275 the position (arg1 current, arg2
 * duration, each second while playing), 274 the buffered percent, 273 the end of the audio.
 */
public class PlayerService implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = "PlayerService";
	public static final int MSG_COMPLETION = 273;
	public static final int MSG_BUFFER = 274;
	public static final int MSG_POSITION = 275;

	private static PlayerService instance;
	private MediaPlayer player;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean prepared = false;
	private boolean pause = false;
	private int startPosition;

	private Runnable reporter = new Runnable() {
		@Override
		public void run() {
			if (prepared && player.isPlaying()) {
				UIEvent.getInstance().notifications(MSG_POSITION, player.getCurrentPosition(),
						player.getDuration(), null);
			}
			handler.postDelayed(this, 1000);
		}
	};

	public static synchronized PlayerService getInstance() {
		if (instance == null) {
			instance = new PlayerService();
		}
		return instance;
	}

	/**
	 * Starts url from position ms once it is prepared; a bad url is only logged.
	 */
	public void play(String url, int position) {
		stop();
		startPosition = position;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			LogUtil.e(TAG, "play " + url, e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		handler.post(reporter);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		UIEvent.getInstance().notifications(MSG_BUFFER, percent, 0, null);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		UIEvent.getInstance().notifications(MSG_COMPLETION, 0, 0, null);
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
			pause = true;
		}
	}

	public void restart() {
		if (prepared && pause) {
			player.start();
			pause = false;
		}
	}

	public void stop() {
		handler.removeCallbacks(reporter);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		pause = false;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	public boolean isPause() {
		return pause;
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}
}
