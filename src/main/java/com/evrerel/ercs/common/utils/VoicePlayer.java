/*
 * Plays one voice file at a time through a single shared MediaPlayer on the voice-call stream, and
 * refuses to start while a VoIP call is active. playVoice decides whether to toggle off, switch
 * files or start; doPlay builds and starts the player; stopPlayVoice tears it down and tells the
 * caller's callback, and reSetPlayDefault then clears the shared state. Unless
 * RCSApp.VOICE_PLAY_IN_CELL is set, the proximity sensor is registered during playback, and
 * onSensorChanged switches the speakerphone and a screen-off wake lock. An optional thread posts a
 * RecordEvent with the elapsed seconds once per second.
 */
package com.evrerel.ercs.common.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.message.RecordEvent;
import com.mobile.voip.sdk.api.VoIPManager;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * 封装系统音频播放服务
 */
public class VoicePlayer implements SensorEventListener {
	public static final String TAG = "VoicePlayer:";
	private static VoicePlayer mVoicePlayer;
	/**
	 * Non-null only between a successful doPlay and the next stop or failure. It is volatile so
	 * the counting thread sees when it is replaced or cleared.
	 */
	private volatile MediaPlayer mMediaPlayer;
	/**
	 * Stays true while paused by pausePlay, unlike isMediaPlaying, which reports only actual
	 * output.
	 */
	private volatile boolean isPlaying;
	private String voiceSource;// 用以区分播放的声音源，有可能是对方的也有可能是从自己本地播放
	private AudioManager mAudioManager;// 控制声音设备
	private MediaPlayerCallback mMediaPlayerCallback;
	private PlayTimer mDurationTimer;
	/**
	 * Seconds counted by the duration thread for the current file; doPlay resets it to 0.
	 */
	private int mVoiceDuration = 0;
	private SensorManager mSensorManager;
	private PowerManager.WakeLock localWakeLock;
	private PowerManager localPowerManager;
	/**
	 * Holds the flag from the latest playVoice call, and doPlay reads it to decide whether to
	 * start the counting thread.
	 */
	private boolean isWithDurationTimer = false;

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isMediaPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public interface MediaPlayerCallback {
		public void onStart();

		/**
		 * @param isComplete 
		 *            是否播放完毕，true表示播放器自己停止，false表示手动停止
		 */
		public void onStop(boolean isComplete);
	}

	private VoicePlayer() {
		mSensorManager = (SensorManager) RCSApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
		reSetPlayDefault();
	}

	/**
	 * Creates the shared instance on first use; the constructor needs the RCSApp application
	 * instance.
	 */
	public static VoicePlayer getInstance() {
		if (mVoicePlayer == null) {
			synchronized (VoicePlayer.class) {
				if (mVoicePlayer == null) {
					mVoicePlayer = new VoicePlayer();
				}
			}
		}
		return mVoicePlayer;
	}

	/**
	 * 停止语音播放
	 */
	public void stopPlayVoice(boolean isComplete) {
		// Releases the player, tells the callback, stops the counter and drops the sensor and wake
		// lock. isComplete goes to onStop unchanged: true from the completion listener, false from
		// playVoice. reSetPlayDefault runs even when no player exists.
		MyLogger.getLogger().d(TAG + voiceSource + " stop play");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			if (mMediaPlayerCallback != null) {
				mMediaPlayerCallback.onStop(isComplete);
			}
			if (mDurationTimer != null) {
				// Only sets a flag. The thread's inner loop also ends because mMediaPlayer, nulled
				// above, no longer matches its captured player.
				mDurationTimer.cancel();
			}
			if (mSensorManager != null && !RCSApp.VOICE_PLAY_IN_CELL) {
				mSensorManager.unregisterListener(this);
				try {
					// Releasing a lock that was never acquired can throw, for example when the
					// sensor never reported near, so the error is swallowed.
					localWakeLock.release();
				} catch (Exception e) {
				}
			}
		}
		reSetPlayDefault();
	}

	/**
	 * 播放语音
	 * 
	 * @param filePath
	 */
	public void playVoice(String filePath, boolean isWithDurationTimer, MediaPlayerCallback mediaPlayerCallback) {
		// An active VoIP call takes precedence: only a toast is shown and nothing plays.
		if (VoIPManager.getInstance().getCallState()) {
			Toast.makeText(RCSApp.getInstance(), "正在进行通话，请稍后再试", Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
			this.isWithDurationTimer = isWithDurationTimer;
			// Passing the path that is already playing stops it, which acts as a toggle. A
			// different path stops the current one with isComplete false and then plays the new
			// one.
			if (isPlaying) {
				if (voiceSource.equals(filePath)) {
					stopPlayVoice(false);
					return;
				} else {
					stopPlayVoice(false);
					doPlay(filePath, mediaPlayerCallback);
				}
			} else {
				doPlay(filePath, mediaPlayerCallback);
			}
		} else {
			// An empty or missing path is only logged, and the callback is never called.
			MyLogger.getLogger().d(TAG + "filePath is " + filePath + " not exits");

		}
	}

	/**
	 * 停止或继续播放
	 */
	public void pausePlay() {
		// Toggles between pause and resume. While paused, the counting thread keeps running but
		// adds no seconds.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			} else {
				mMediaPlayer.start();
			}

		}
	}

	/**
	 * 重置播放状态
	 */
	private void reSetPlayDefault() {
		// voiceSource becomes empty, which is what playVoice compares against. The speakerphone is
		// turned off, and localWakeLock is replaced with a fresh lock that is not held.
		isPlaying = false;
		voiceSource = "";
		mMediaPlayerCallback = null;
		mAudioManager = (AudioManager) RCSApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setSpeakerphoneOn(false);
		localPowerManager = (PowerManager) RCSApp.getInstance().getSystemService(Context.POWER_SERVICE);
		localWakeLock = this.localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");

	}

	private void doPlay(String filePath, MediaPlayerCallback mediaPlayerCallback) {
		// Proximity listening lasts from here until stopPlayVoice or the failure path below
		// unregisters it.
		if (!RCSApp.VOICE_PLAY_IN_CELL) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		mMediaPlayerCallback = mediaPlayerCallback;
		mMediaPlayer = new MediaPlayer();
		// The voice-call stream follows call routing, so the speakerphone switch in
		// onSensorChanged moves output between the earpiece and the loudspeaker.
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		try {
			// State is set before setDataSource, so a failure in setDataSource or prepare reaches
			// the catch, which resets it.
			isPlaying = true;
			mVoiceDuration = 0;
			voiceSource = filePath;
			mMediaPlayer.setDataSource(filePath);
			mMediaPlayer.prepare();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				// A natural end runs stopPlayVoice(true), so onStop reports that playback
				// completed.
				@Override
				public void onCompletion(MediaPlayer mp) {
					MyLogger.getLogger().d(TAG + voiceSource + " play complete");
					stopPlayVoice(true);
				}
			});
			mMediaPlayer.start();
			if (mMediaPlayerCallback != null) {
				mMediaPlayerCallback.onStart();
			}
			if (isWithDurationTimer) {
				// Captures this player, so a thread left over from an earlier file stops once
				// mMediaPlayer changes. The check after the sleep means 3.5 s of playback posts 1,
				// 2 and 3, but not 4.
				final MediaPlayer timerPlayer = mMediaPlayer;
				mDurationTimer = new PlayTimer() {
					@Override
					public void doTask() {
						while (isPlaying && mMediaPlayer == timerPlayer) {
							try {
								if (timerPlayer.isPlaying()) {
									sleep(1000);
									if (isPlaying && mMediaPlayer == timerPlayer) {
										mVoiceDuration++;
										EventBus.getDefault().post(new RecordEvent(RecordEvent.TYPE_PLAY, mVoiceDuration));
									}
								}
							} catch (Exception e) {
							}
						}

					}
				};
				mDurationTimer.start();
			}
			MyLogger.getLogger().d(TAG + filePath + " begin to play");
		} catch (Exception e) {
			// On any failure, releases the partly built player, stops sensor listening and clears
			// the state before logging.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
			if (!RCSApp.VOICE_PLAY_IN_CELL) {
				mSensorManager.unregisterListener(this);
			}
			reSetPlayDefault();
			MyLogger.getLogger().e(TAG + e.toString());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// 传感器变化回调方法
	public void onSensorChanged(SensorEvent sensorEvent) {
		// A reading above 1.0 counts as uncovered and turns the speakerphone on; if the lock is
		// held, only a toast is shown, otherwise the lock is set non-reference-counted and
		// released. A reading of 1.0 or less turns the speakerphone off and acquires the
		// screen-off lock unless it is already held.
		float[] its = sensorEvent.values;
		if ((its != null) && (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY)) {
			if (its[0] > 1.0) {
				if (mAudioManager != null) {
					mAudioManager.setSpeakerphoneOn(true);
					if (localWakeLock.isHeld()) {
						Toast.makeText(RCSApp.getInstance(), "已切换为扬声器模式", Toast.LENGTH_SHORT).show();
					} else {
						localWakeLock.setReferenceCounted(false);
						localWakeLock.release();
						MyLogger.getLogger().d(TAG + " sensor uncovered");
					}
				}
			} else {
				if (mAudioManager != null) {
					mAudioManager.setSpeakerphoneOn(false);
					if (localWakeLock.isHeld()) {
						return;
					}
					localWakeLock.acquire();
				}
				MyLogger.getLogger().d(TAG + " sensor covered");
			}

		}
	}

	/**
	 * Calls doTask repeatedly until cancel sets the flag. Because doTask loops on its own, cancel
	 * takes effect only after doTask returns.
	 */
	private abstract class PlayTimer extends Thread {
		private volatile boolean isCancel = false;

		@Override
		public void run() {
			while (!isCancel) {
				doTask();
			}
		}
		public void cancel() {
			this.isCancel = true;
		}
		public abstract void doTask();

	}

}
