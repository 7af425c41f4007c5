/*
 * Plays call sounds: a looping ringback from a raw resource for outgoing calls, and the system
 * ringtone with vibration for incoming calls, depending on the ringer mode. The context, player
 * and vibrator are static, so all instances share one player and one vibrator. Construct an
 * instance before use, because loading ringback and vibrating read the static context. stop()
 * releases the player and cancels vibration, and the next start builds a new player.
 */
package com.evrerel.ercs.talk.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.evrerel.ercs.R;
import com.selrilin.sdk.utils.MyLogger;

/**
 * 
 * 音频管理类。提供来电时的铃声与震动，以及呼出时的回铃音。
 */
public class MediaPlayerManager {

	private static Context mContext;
	private static MediaPlayer mMediaPlayer;
	private static Vibrator mVibrator;

	private static final MyLogger logger = MyLogger.getLogger("MediaPlayerManager");

	public MediaPlayerManager(Context context) {
		// Overwrites the static context shared by all instances, so the most recently constructed
		// instance's context is used.
		this.mContext = context;
	}

	/**
	 * 来电时的调用接口
	 */
	public void startInComingMusic(Activity context) {
		startInComingRingerMode(context);
	}

	/**
	 * 呼出时播放回铃音。
	 */
	public void startOutGoingMusic() {
		createCallingMusic();
		// Load then start. A second call while ringback plays neither reloads nor restarts it.
		startCallingMusic();
	}

	/**
	 * 停止回铃音、铃声播放
	 */
	public void stop() {
		logger.e("stop music");
		stopCallingMusic();
		stopInComingRingerMode();
	}

	/**
	 * 加载回铃音资源
	 */
	private void createCallingMusic() {
		// Any existing player is reused, including a ringtone player, so nothing new is loaded
		// while one is held.
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(mContext, R.raw.default_ringtone);
			mMediaPlayer.setLooping(true);
		}
	}

	/**
	 * 开启回铃音
	 */
	private void startCallingMusic() {
		// Checking isPlaying keeps repeated calls from restarting playback.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			try {
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止回铃音
	 */
	private void stopCallingMusic() {
		stopMediaPlayer();
	}

	/**
	 * 停止回铃音和铃声
	 */
	private void stopMediaPlayer() {
		try {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				// Reset and release free the native player. Nulling the field makes the next
				// create build a new one.
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clears the reference even when releasing fails, so later calls do not reuse a player
			// in an unknown state.
			mMediaPlayer = null;
		}
	}

	/**
	 * 开启呼入铃声
	 */
	private void startInComingRingerMode(Activity context) {
		logger.e("startInComingRingerMode");
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode(); // 获取当前的铃声模式
		int bVibrate = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

		switch (ringerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			// 静音模式下，若设置为仅静音时震动，则震动
			if (bVibrate == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
				startVibrate();
			}

			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			startVibrate();
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			// 正常模式，震动且播放来电铃声
			startVibrate();
			playInComingRingtone(context);
			break;
		default:
			break;
		}
	}

	/**
	 * 震动
	 */
	private void startVibrate() {
		if (mVibrator == null) {
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (mVibrator.hasVibrator()) {
			// Waits 300 ms, then vibrates 500 ms. Repeat index 0 loops the whole pattern until
			// cancel().
			long[] pattern = { 300, 500 };
			int repeatIndex = 0;
			mVibrator.vibrate(pattern, repeatIndex);
		}
	}

	/**
	 * 停止来电铃声模式
	 */
	private void stopInComingRingerMode() {
		// Also releases the player, so stop() releases it twice, and the second call is a no-op
		// because the field is already null.
		stopMediaPlayer();
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
	}

	/**
	 * 播放来电铃声
	 */
	private void playInComingRingtone(Activity context) {
		Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		// Releases any player left by ringback or an earlier ringtone, so setDataSource runs on a
		// new player.
		stopMediaPlayer();
		mMediaPlayer = new MediaPlayer();
		logger.w("playInComingRingtone " + mMediaPlayer);
		
		// While this activity is in front, the volume keys adjust the ring stream.
		context.setVolumeControlStream(AudioManager.STREAM_RING);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
	    
	    AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    // Sets the ring volume to its current value, and flag 0 shows no volume UI.
	    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mAudioManager.getStreamVolume(AudioManager.STREAM_RING),  0);
	    mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mMediaPlayer.setLooping(true);
		try {
			mMediaPlayer.setDataSource(context, notificationUri);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("playInComingRingtone error");
		}
	}

}
