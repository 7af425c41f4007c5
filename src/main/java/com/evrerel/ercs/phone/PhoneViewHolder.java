/*
 * Bridges call-state events to the floating bubble, the call notification and the proximity
 * sensor. It registers itself with RCSPhoneManager under the application context and with
 * PhoneViewHelper's foreground listeners. Each event posts message 0 to a main-thread handler. The
 * handler reads the current call state and refreshes the bubble text, and after a call ends it
 * schedules message -1 to remove the bubble. During talking, proximity readings acquire or release
 * a screen-off wake lock.
 */
package com.evrerel.ercs.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.phone.PhoneViewHelper.OnAppFrogroundStateChanged;
import com.evrerel.ercs.phone.RCSPhoneManager.DetailHolder;
import com.evrerel.ercs.phone.RCSPhoneManager.PhoneState;
import com.evrerel.ercs.phone.RCSPhoneManager.PhoneStateChangedCallback;

public class PhoneViewHolder implements PhoneStateChangedCallback , OnAppFrogroundStateChanged , SensorEventListener {
	public static final String TAG = "SensorTag";
	private SensorManager mManager;
	/**
	 * A proximity screen-off wake lock created in initSensor, toggled by onSensorChanged, and
	 * released in releaseSensor.
	 */
	private PowerManager.WakeLock localWakeLock = null;
	private PowerManager localPowerManager = null;
	/**
	 * Tracks whether this object is registered for proximity events. It is checked and flipped
	 * under the object lock, so registering and releasing are idempotent.
	 */
	private boolean isRgeister = false;

	public PhoneViewHolder(){
		RCSPhoneManager.getInstance().addListener(RCSApp.getInstance(), this);
		PhoneState state = RCSPhoneManager.getInstance().getDetail().state;

		PhoneViewHelper.addFrogroundStateListener(this, this);
		initSensor();
		// When the holder is created mid-call, an immediate refresh shows the current state
		// without waiting for the next event.
		if(state != PhoneState.NORMAL)
			mHandler.sendEmptyMessage(0);


	}

	/**
	 * Bound to the main looper, so bubble and toast updates run on the UI thread whichever thread
	 * posts the message.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(android.os.Message msg) {
			// -1 is the delayed teardown that removes both the bubble and the call notification.
			if(msg.what == -1){
				PhoneViewHelper.cancelFloatView();
				cancelNotification();
			}else{
				DetailHolder holder = RCSPhoneManager.getInstance().getDetail();

				switch(holder.state){
					case NORMAL :
						// When the call ends, the holder stops listening for state events. The
						// bubble then shows the end text and schedules its own removal.
						RCSPhoneManager.getInstance().removeListener(RCSApp.getInstance());

						PhoneViewHelper.updateCallState("已结束");

						if(!PhoneViewHelper.isAppOnForeground(false)){
							Toast.makeText(RCSApp.getInstance(), "对方已挂断，通话结束", Toast.LENGTH_SHORT).show();
						}

						// Because of the 3000 ms delay, the end text stays visible for three
						// seconds. The null check covers a holder that dispose has already
						// cleared.
						if(mHandler != null)
							mHandler.sendEmptyMessageDelayed(-1, 3000);
						break;
					case CALL_COMMING:

						PhoneViewHelper.updateCallState("来电中");

						break;
					case CALLING :

						PhoneViewHelper.updateCallState("正在呼叫");

						break;
					case TALKING :
						// Registering here as well as in onStateChanged is harmless because
						// registerSensor returns early when already registered.
						registerSensor();
						PhoneViewHelper.updateCallState(holder.getTimeString());
						break;
				}
			}


		};
	};

	private void initSensor(){
		Context context = RCSApp.getInstance();
		mManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		localPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if(localPowerManager != null){
			// The wake lock is created only if the power service is available.
			localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
		}

	}

	private void registerSensor(){
		synchronized(this){
			if(isRgeister)
				return;
			isRgeister = true;
		}

		if(mManager != null){
			// Only the default proximity sensor is registered, at normal rate.
			mManager.registerListener(this, mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void releaseSensor(){
		synchronized(this){
			if(!isRgeister){
				return;
			}
			isRgeister = false;
		}
		if(mManager != null){
			// A held proximity lock is released before unregistering, so the screen does not stay
			// off once sensor events stop.
			if(localWakeLock.isHeld())
				localWakeLock.release();
			mManager.unregisterListener(this);
		}
	}

	/**
	 * Removes any pending refresh, unregisters from the manager, releases the sensor, and clears
	 * the handler, which the NORMAL branch checks before scheduling teardown.
	 */
	public void dispose(){

		mHandler.removeMessages(0);

		RCSPhoneManager.getInstance().removeListener(RCSApp.getInstance());
		releaseSensor();
		mHandler = null;
	}

	@Override
	public void onStateChanged(PhoneState newState, PhoneState oldState) {
		// The bubble is refreshed for every transition. The sensor and the notification follow
		// only the NORMAL and TALKING transitions.
		mHandler.sendEmptyMessage(0);
		if(newState == PhoneState.NORMAL){
			releaseSensor();
		}else if(newState == PhoneState.TALKING){
			registerSensor();

			// Uses the cached foreground flag, so no system query happens here.
			if(!PhoneViewHelper.isAppOnForeground(false)){
				showNotification();
			}
		}
	}

	@Override
	public void onTalking(int time) {
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onNoNetWhenCalling() {

	}

	@Override
	public void onNumberChanged(String number) {
		// A non-empty new number cancels any pending refresh. An empty or null number leaves it in
		// place.
		if(!TextUtils.isEmpty(number)){
			mHandler.removeMessages(0);
		}
	}

	public void updateFloatView(boolean show){

		if(!show){
			PhoneViewHelper.cancelFloatView();
		}else{
			PhoneViewHelper.createFloatView(RCSApp.getInstance());

			// After creating the bubble, a refresh fills in the current call text.
			mHandler.sendEmptyMessage(0);
		}

	}

	@Override
	public void OnStateChanged(boolean isForeground) {
		// Reacts only while a call is in progress. It replaces any pending refresh with a single
		// new one, then hides or shows the notification to match the new foreground state.
		if(RCSPhoneManager.getInstance().getDetail().state != PhoneState.NORMAL){
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);

			if(isForeground){
				cancelNotification();
			}else{
				showNotification();
			}
		}
	}


	/**
	 * 0 means no notification, 1 means the call is ringing or dialling, and 2 means talking.
	 */
	private int notification_state = 0;

	private void showNotification(){

		com.evrerel.ercs.phone.RCSPhoneManager.DetailHolder detail = RCSPhoneManager.getInstance().getDetail();

		if(!TextUtils.isEmpty(detail.number)){

			int state = 0;

			if(detail.state == PhoneState.TALKING){

				state = 2;
			}else{

				state = 1;
			}

			// Work happens only when the stage changes, so repeated calls at the same stage do
			// nothing. Any earlier stage is cancelled first.
			if(state != notification_state){

				if(notification_state > 0)
					cancelNotification();

				String name = null;
				String number = detail.number;

				// The part before the first underscore is used as the contact uid. For example,
				// "abc_123" gives "abc", and that part is kept as the name if no contact is found.
				name = number.split("_")[0];

				Contact contact = ContactDaoHelper.getInstance().getContactByUid(name);

				if(contact != null){
					name = contact.getName();
				}

				notification_state = state;

			}
		}
	}

	private void cancelNotification(){
		// The system notification is cancelled only if this holder recorded one, and the stage is
		// reset to 0.
		if(notification_state != 0){
			notification_state = 0;
			PhoneViewHelper.cancelNotification();
		}
	}



	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] its = event.values;
		if(its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			System.out.println("its[0]:"+its[0]);
			// A reading of 0.0 means something is near the sensor. Holding the proximity lock then
			// turns the screen off; any other value releases it.
			if(its[0] == 0.0) {
				System.out.println("hands up");
				if(localWakeLock.isHeld()) {
					return;
				} else {
					localWakeLock.acquire();
				}
			} else {
				System.out.println("hands moved");
				if(!localWakeLock.isHeld()) {
					return;
				} else {
					// Turning off reference counting makes this single release drop the lock
					// however many times it was acquired.
					localWakeLock.setReferenceCounted(false);
					localWakeLock.release();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
