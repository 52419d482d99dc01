/*
 * Plays a short sample of the incoming-call sound and closes itself 4000 ms later, or sooner when
 * either button is tapped. It tries MediaPlayer with the default ringtone, or the default
 * notification sound if there is no ringtone. If setup or preparation fails, it falls back to the
 * Ringtone API. onDestroy removes the pending close and stops whichever player is sounding.
 */
package com.i2e1.taltenia.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;

public class AutoReplySampleCallActivity extends BaseActivity {

	/**
	 * Created each time playAlertSound runs. It is released on a setup failure, or by itself when
	 * playback completes.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Set only on the fallback path. It stays null when MediaPlayer plays the sound.
	 */
	private Ringtone ringtone;

	private String origin;
	/**
	 * Created on the UI thread, so the auto-dismiss task runs there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_reply_05);

		if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
			origin = getIntent().getStringExtra("EXTRA_ORIGIN");
		}
		if (TextUtils.isEmpty(origin)) {
			origin = "SmartReply";
		}

		playAlertSound();

		findViewById(2131362516).setOnClickListener(this::onCloseClick);
		findViewById(R.id.button_back).setOnClickListener(this::onDismissClick);
	}

	private void onCloseClick(View view) {
		closeIfNotFinishing();
	}

	private void onDismissClick(View view) {
		closeIfNotFinishing();
	}

	private void playAlertSound() {
		Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// If there is no default ringtone, the default notification sound is used instead.
		if (notificationUri == null) {
			notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		// Any failure in setDataSource or prepare releases the player and routes playback to
		// playRingtone with the same URI.
		boolean playbackFailed = false;
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(this, notificationUri);
		} catch (Exception exception) {
			exception.printStackTrace();
			mediaPlayer.release();
			playbackFailed = true;
		}
		if (!playbackFailed) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			// The player releases itself after playing through. A later isPlaying check in
			// stopPlayback can then throw, and the catch there absorbs it.
			mediaPlayer.setOnCompletionListener(MediaPlayer::release);
			try {
				mediaPlayer.prepare();
				playbackFailed = false;
			} catch (Exception exception) {
				exception.printStackTrace();
				mediaPlayer.release();
				playbackFailed = true;
			}
		}
		// Fall back to the ringtone API when the media player cannot play the sound
		if (!playbackFailed) {
			mediaPlayer.start();
		} else {
			playRingtone(notificationUri);
		}
		// The 4000 ms close is scheduled whichever path played the sound, and even if no sound
		// could play.
		handler.postDelayed(autoDismissTask, 4000);
	}

	private void playRingtone(Uri uri) {
		ringtone = RingtoneManager.getRingtone(AppController.getInstance(), uri);
		if (ringtone != null) {
			// setLooping exists only from Android P, so older versions play with the ringtone's
			// default looping.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				ringtone.setLooping(false);
			}
			ringtone.play();
		}
	}

	/**
	 * The stopped flag makes the stop run once, even if this is reached again. finish is called
	 * every time.
	 */
	private void stopPlayback() {
		if (!stopped) {
			stopped = true;
			try {
				if (ringtone != null && ringtone.isPlaying()) {
					ringtone.stop();
				}
			} catch (Exception exception) {
			}
			try {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.release();
				}
			} catch (Exception exception) {
			}
		}
		finish();
	}

	private void closeIfNotFinishing() {
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * Fires 4000 ms after playback starts. It closes the screen only if it is not already
	 * finishing.
	 */
	private Runnable autoDismissTask = () -> {
		closeSafely();
	};

	private boolean stopped = false;

	private void closeSafely() {
		if (isFinishing()) {
			return;
		}
		try {
			closeIfNotFinishing();
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (handler != null) {
				// Removing the pending task keeps it from running after the activity is destroyed.
				handler.removeCallbacks(autoDismissTask);
			}
		} catch (Exception ignored) {
		}
		stopPlayback();
	}

	// Back navigation is disabled while the sample call is shown
	@Override
	public void onBackPressed() {
	}
}
