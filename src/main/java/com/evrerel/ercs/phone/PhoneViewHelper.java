/*
 * Shows and updates a floating call-status bubble drawn over other apps, and handles the side
 * effects of a call: waking the screen, switching the speakerphone, ringing and vibrating, and
 * tracking whether the app is in the foreground. All state is static and shared by every caller.
 * updateCallState creates the bubble lazily, and cancelFloatView removes it. updateAppOnForeground
 * compares a fresh foreground check with the cached flag and notifies listeners, held in a weak
 * map, only when the value changes. startNotify and stopNotify must be called as a pair, because
 * the player and vibrator they share are kept in static fields.
 */
package com.evrerel.ercs.phone;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.base.activity.FrameworkActivityManager;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.conference.asynctask.CommonUtil;
import com.evrerel.ercs.phone.view.FloatWindowSmallView;
import com.evrerel.ercs.task.manager.TaskMgr;

import java.util.List;
import java.util.WeakHashMap;

public class PhoneViewHelper {

	/**
	 * The single overlay bubble. Null means none is attached, which is the signal createFloatView
	 * uses to build one and the state cancelFloatView restores.
	 */
	private static FloatWindowSmallView floatWindowSmallView;

	/**
	 * Set only by wakeAndUnlock(true), and released and cleared by wakeAndUnlock(false).
	 */
	private static PowerManager.WakeLock wl = null;
	private static KeyguardManager.KeyguardLock kl = null;
	/**
	 * Records the last value passed to changeAudioMode, written under lockObj. It is the requested
	 * mode, not a reading from AudioManager.
	 */
	public static boolean isSpeakeron = false;
	
	/**
	 * Cached foreground flag. It starts true and changes only inside updateAppOnForeground.
	 */
	private static boolean _isAppOnForeground = true;
	
	public static interface OnAppFrogroundStateChanged{
		public void OnStateChanged(boolean isforeground);
	}
	
	/**
	 * Listeners are weakly keyed, so an entry disappears once its key object is no longer strongly
	 * reachable elsewhere. Each key holds one listener, and adding again under the same key
	 * replaces it.
	 */
	public static WeakHashMap<Object, OnAppFrogroundStateChanged> _callback = new WeakHashMap<Object, PhoneViewHelper.OnAppFrogroundStateChanged>();


	public static void cancelNotification() {
		((NotificationManager) RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(105);
	}


	/**
	 * The second null check is needed because createFloatView leaves the field null when addView
	 * fails. In that case the text is dropped, and the next call tries to create the bubble again.
	 */
	public static void updateCallState(String content) {

		if (floatWindowSmallView == null) {
			createFloatView(RCSApp.getInstance());
		}

		if (floatWindowSmallView != null) {
			floatWindowSmallView.updateContent(content);
		}
	}

	public static void createFloatView(Context context){
		// The preference flag is committed before the hint is shown, so the hint appears at most
		// once across launches. A dialog needs a current activity while the app is in the
		// foreground; otherwise a long toast is shown on the activity or the application context.
		if(CommonUtil.isMIOSPhone() && !TaskMgr.getInstance().getTaskPreferences().getBoolean("has_show_float_notify",false)){
			TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("has_show_float_notify",true).commit();

			ContextWrapper alertContext = FrameworkActivityManager.getInstance().currentActivity();
			if(alertContext != null && PhoneViewHelper.isAppOnForeground(true)){
				DialogFactory.getSingleConfirmDialog(alertContext, "MIUI系统用户请到“系统设置”里开启悬浮窗。", "我知道了", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}).show();
			}else{
				Toast.makeText(alertContext == null
								? RCSApp.getInstance()
								: alertContext,
						"MIUI系统用户请到“系统设置”里开启悬浮窗。", Toast.LENGTH_LONG).show();
			}
		}

		// Building only when no bubble exists keeps repeated calls to a single overlay window.
		if (floatWindowSmallView == null) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			// With top-left gravity, y puts the bubble's top edge at half the screen height. For
			// example, a 1920 px tall display gives y = 960.
			int screenHeight = windowManager.getDefaultDisplay().getHeight();
			FloatWindowSmallView smallWindow = new FloatWindowSmallView(context);

			WindowManager.LayoutParams smallWindowParams = new WindowManager.LayoutParams();
			// TYPE_SYSTEM_ALERT (TYPE_APPLICATION_OVERLAY on Oreo and later) lets the bubble float
			// over other apps, which needs the overlay permission the MIUI hint asks the user to grant.
			smallWindowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			smallWindowParams.format = PixelFormat.RGBA_8888;
			// NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL passes
			// touches outside the bubble to the windows behind it.
			smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;


			// The bubble is a 60 dp square placed 5 dp from the left edge.
			smallWindowParams.width = CommonUtil.dip2px(RCSApp.getInstance(), 60);
			smallWindowParams.height = CommonUtil.dip2px(RCSApp.getInstance(), 60);

			smallWindowParams.x = CommonUtil.dip2px(context, 5);
			smallWindowParams.y = (screenHeight / 2);
			smallWindow.setParams(smallWindowParams);
			// If the window manager rejects the view, the stack trace is printed and the method
			// returns before storing it, so the bubble stays absent.
			try {
				windowManager.addView(smallWindow, smallWindowParams);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			
			// The bubble is stored only after a successful addView, so the field never points at a
			// detached view.
			PhoneViewHelper.floatWindowSmallView = smallWindow;
		}
	}

	public static void cancelFloatView() {
		if (floatWindowSmallView != null) {
			floatWindowSmallView.remove();
		}
		// The field is cleared even when no bubble existed, so the next createFloatView always
		// starts fresh.
		floatWindowSmallView = null;
	}

	public static void wakeAndUnlock(boolean b) {
		if (b) {
			Context context = RCSApp.getInstance();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, FULL_WAKE_LOCK keeps it
			// bright, and ON_AFTER_RELEASE keeps it on briefly after release.
			wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "SimpleTimer");
			wl.acquire();

			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();
		} else {

			// The null checks make a false call with no earlier true call do nothing. Both fields
			// are then cleared so the next true call starts fresh.
			if (kl != null) {
				kl.reenableKeyguard();
			}

			if (wl != null) {
				wl.release();
			}

			kl = null;
			wl = null;
		}
	}

	public static void changeAudioMode(Context aandroidContext, boolean isOn) {
		// lockObj serialises speaker changes, so isSpeakeron and the AudioManager calls are
		// updated together.
		synchronized (lockObj) {
			isSpeakeron = isOn;
			AudioManager localAudioManager = (AudioManager) aandroidContext.getSystemService(Context.AUDIO_SERVICE);

			if (isSpeakeron) {
				try {
					if (!localAudioManager.isSpeakerphoneOn()) {
						localAudioManager.setSpeakerphoneOn(true);
						// The voice-call volume is raised to its maximum only when the speaker is
						// actually switched on here.
						localAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, localAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (localAudioManager != null) {
					try {
						if (localAudioManager.isSpeakerphoneOn()) {
							localAudioManager.setSpeakerphoneOn(false);
						}
						// When turning the speaker off, the volume is set to its maximum every
						// time, even if the speaker was already off.
						localAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, localAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
					} catch (Exception localException2) {
						localException2.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * With false, this returns the cached value without querying the system. With true, it
	 * refreshes the value first, which may also fire the listeners.
	 */
	public static boolean isAppOnForeground(boolean isForceUpdate){
		if(isForceUpdate){
			updateAppOnForeground();
		}
		
		return _isAppOnForeground;
	}
	
	public static void updateAppOnForeground(){
		boolean res = getAppIsForeground();
		
		// Listeners run before the cache is updated. A listener that calls
		// isAppOnForeground(false) therefore still sees the old value.
		if(res != _isAppOnForeground && _callback != null){
			for (Object callback : _callback.keySet()) {
				OnAppFrogroundStateChanged li = _callback.get(callback);
				
				if(li != null){
					li.OnStateChanged(res);
				}
				
			}
		}
		
		_isAppOnForeground = res;
	}
	
	public static void addFrogroundStateListener(Object callback,OnAppFrogroundStateChanged li){
		_callback.put(callback, li);
	}
	
	public static void removeFrogroundStateListener(Object callback){
		_callback.remove(callback);
	}
	
    /**
     * Only the top task is requested. The method returns true only when that task's top activity
     * belongs to this app's package, and false for a null or empty task list.
     */
    private static boolean getAppIsForeground(){
        ActivityManager activityManager = (ActivityManager) RCSApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
 
         List<ActivityManager.RunningTaskInfo> appTaskInfo=activityManager.getRunningTasks(1);
 
         if(null==appTaskInfo||0== appTaskInfo.size()){
             return false;
         }
 
         String packageName= RCSApp.getInstance().getPackageName();
         ComponentName componentName=appTaskInfo.get(0).topActivity;
         if(!componentName.getPackageName().equals(packageName)){
             return false;
         }
 
        return true;
    }

	private static MediaPlayer mMediaPlayer = null;
	private static Vibrator vibrator = null;

	/**
	 * The ringtone and the vibration each have their own try block, so a failure in one does not
	 * prevent the other.
	 */
	public static void startNotify() {

		try {
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(RCSApp.getInstance(), alert);
			// The default ringtone plays on the ring stream and loops until stopNotify stops it.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			vibrator = (Vibrator) RCSApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			// Android vibration patterns begin with a pause: wait 800 ms, vibrate 150 ms, wait 400
			// ms, vibrate 130 ms. Repeat index 2 loops from the 400 ms wait until cancel() is
			// called.
			long[] pattern = { 800, 150, 400, 130 };
			vibrator.vibrate(pattern, 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	public static void stopNotify() {

		try {
			// The player is stopped only if it is playing, but always released, then cleared. This
			// makes a second call do nothing.
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A public monitor that changeAudioMode holds while changing speaker state.
	 */
	public static Object lockObj = new Object();

}
