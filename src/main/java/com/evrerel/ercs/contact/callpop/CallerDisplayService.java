/*
 * Shows a draggable floating card with the caller's avatar, name, company and number over other
 * apps while a call rings or is dialled. CallerStatusReceiver starts it with a number and a call
 * state, and onStart maps that state to showing the card or removing it and stopping the service.
 * The card is added 1500 ms later through mHandler, and mViewCounts records whether it is
 * attached. Its dragged position is saved to the app preferences and restored when the window
 * parameters are built.
 */
package com.evrerel.ercs.contact.callpop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.conference.manager.TeleConferenceManager;
import com.evrerel.ercs.main.manager.AccountManager;

/**
 * 
 * 来电/去电时的联系人信息悬浮窗
 */
public class CallerDisplayService extends Service implements OnTouchListener{

	public final static String TAG = "CallerDisplayService";

	public static final String EXTAR_CALLER_PHONENUMBER = "phonenum";
	public static final String EXTAR_CALLER_PHONESTATE = "phonestate";
	
	/**
	 * Preference keys for the card's last dragged window position, written on each move and read
	 * in initWindow.
	 */
	public static final String CALL_SHOW_POSITION_X = "call_show_position_x";
	public static final String CALL_SHOW_POSITION_Y = "call_show_position_y";
	
	private View mCallerDisplayView = null;
	private ImageView mAvatarImageView = null;
	private TextView mNameTextView = null;
	private TextView mPostTextView = null;
	private TextView mDepartmentTextView = null;
	private TextView mTeleTextView = null;
	
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mLayoutParams = null;
	
	/**
	 * 0 when the card is not in the window and 1 after a delayed add succeeds; only addView's
	 * runnable raises it and only dismissCallerDisplayView lowers it.
	 */
	private int mViewCounts = 0;

	private Handler mHandler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Builds the window parameters and inflates the card once per service instance; later
		// onStart calls reuse the same view.
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStart(Intent intent, int startId) {

		// A restarted service can be handed a null intent; there is nothing to act on then.
		if (intent == null) {
			return;
		}

		String phonenum = intent.getStringExtra(EXTAR_CALLER_PHONENUMBER);
		MyLogger.getLogger(TAG).d("phonenum: " + phonenum);

		int state = intent.getIntExtra(EXTAR_CALLER_PHONESTATE, TelephonyManager.CALL_STATE_IDLE);
		MyLogger.getLogger(TAG).d("state: " + state);

		// Idle is handled before the number checks, so a hang-up with an empty or missing number
		// still removes the card and stops the service.
		if (state == TelephonyManager.CALL_STATE_IDLE) {

			// 拨号中断
			dismissCallerDisplayView();

			stopSelf();
		}

		if (phonenum == null) {
			return;
		}

		if (phonenum.equals("")) {
			return;
		}

		switch (state) {
		// 拨号
		case CallerStatusReceiver.CALL_STATE_NEW_OUTGOING:
			// 电话响铃
		case TelephonyManager.CALL_STATE_RINGING:
			showOrUpdateCaller(phonenum);
			break;
		// 拨号中断
		case TelephonyManager.CALL_STATE_IDLE:
			dismissCallerDisplayView();
			stopSelf();
			break;
		// Off-hook keeps the card up, unless TeleConferenceManager reports the number through
		// isGroupCallTele.
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (TeleConferenceManager.getInstance().isGroupCallTele(phonenum)) {
				dismissCallerDisplayView();
				stopSelf();
			}
			break;
		default:
			dismissCallerDisplayView();
			stopSelf();
			break;
		}
	}

	private void init() {
		initWindow();
		initCallerDisplayView();
	}

	private void initCallerDisplayView() {

		mCallerDisplayView = View.inflate(this, R.layout.contact_callpop, null);

		findCallerDisplayViews();
	}

	private void findCallerDisplayViews() {

		mAvatarImageView = (ImageView) mCallerDisplayView.findViewById(R.id.iv_avatar);
		mNameTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_name);
		mDepartmentTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_department);
		mPostTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_post);
		mTeleTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_tele);

		mCallerDisplayView.findViewById(R.id.iv_close).setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						dismissCallerDisplayView();
					}
				});

		mCallerDisplayView.setOnTouchListener(this);
	}

	private void initWindow() {
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		mLayoutParams = new WindowManager.LayoutParams();
		// TYPE_SYSTEM_ALERT (TYPE_APPLICATION_OVERLAY on Oreo and later) draws the popup above
		// other apps, including the call screen.
		mLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ALERT;
		mLayoutParams.format = PixelFormat.RGBA_8888;
		// Not touch modal, so touches outside the card reach the app beneath; the lock-screen
		// flags let the card show over the keyguard and turn the screen on.
		mLayoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON
				| LayoutParams.FLAG_DISMISS_KEYGUARD;

		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		// Restores the last dragged position, or 0,0 on first use; with LEFT|TOP gravity, x and y
		// are offsets from the top-left corner.
		mLayoutParams.x = RCSApp.getInstance().getPreferences().getInt(CALL_SHOW_POSITION_X, 0);
		mLayoutParams.y = RCSApp.getInstance().getPreferences().getInt(CALL_SHOW_POSITION_Y, 0);
		
		mLayoutParams.width = LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = LayoutParams.WRAP_CONTENT;
	}

	/**
	 * 拖动处理类
	 */
	private float mTouchStartX;
	private float mTouchStartY;
	private float x;
	private float y;

	/**
	 * DOWN stores where inside the card the finger landed; MOVE and UP put the window's corner at
	 * the raw point minus that offset, so the card follows the finger. Example: raw 300,525 gives
	 * 300,500; a DOWN at 40,20 places the card at 260,480.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		x = event.getRawX();
		y = event.getRawY() - 25; // 减去固定的纵向偏移

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			mTouchStartX = event.getX();
			mTouchStartY = event.getY();

			break;
		case MotionEvent.ACTION_MOVE:

			updateViewPosition();

			break;
		case MotionEvent.ACTION_UP:

			updateViewPosition();

			mTouchStartX = mTouchStartY = 0;

			break;
		}

		return true;
	}

	private void updateViewPosition() {

		mLayoutParams.x = (int) (x - mTouchStartX);
		mLayoutParams.y = (int) (y - mTouchStartY);
		
		// Only an attached view can be laid out again; commit writes the preferences synchronously
		// on every move.
		if (mViewCounts > 0) {
			mWindowManager.updateViewLayout(mCallerDisplayView, mLayoutParams);
			
			RCSApp.getInstance().getPreferences().edit().putInt(CALL_SHOW_POSITION_X, mLayoutParams.x).putInt(CALL_SHOW_POSITION_Y, mLayoutParams.y).commit();
		}
	}
	
	private void dismissCallerDisplayView() {
		// A show still waiting is dropped. mViewCounts tracks whether the view is attached, so
		// removing it twice never happens.
		mHandler.removeCallbacksAndMessages(null);
		if (mViewCounts != 0) {
			mWindowManager.removeView(mCallerDisplayView);
			mViewCounts--;
		}
	}
	
	private void showOrUpdateCaller(final String phonenum) {
		
		// A number with no matching contact shows nothing; if the card is already attached, its
		// text changes in place and addView does nothing.
		Contact calleeInfo = ContactDaoHelper.getInstance().getContactByNum(phonenum);
		if (calleeInfo != null) {
			HeadImgCreate.getAvatarBitmap(mAvatarImageView, calleeInfo.getUid(), calleeInfo.getAvatarTime(), calleeInfo.getName());
			mNameTextView.setText(calleeInfo.getName());
			// The department line shows the logged-in account's company name, not a department of
			// the contact.
			mDepartmentTextView.setText(AccountManager.getInstance()
					.getAccount().getLoginCorporation().getCorp_name());
			mTeleTextView.setText(phonenum);
			addView();
		}
	}
	
	private void addView() {
		if (mViewCounts == 0) {
			// A show still waiting is replaced, so the view is added once.
			mHandler.removeCallbacksAndMessages(null);
			//1500毫秒后显示
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mWindowManager.addView(mCallerDisplayView, mLayoutParams);
						mViewCounts++;
					}catch (RuntimeException e) {
						// A failed add is only logged; mViewCounts stays 0, so the next ringing or
						// dial intent schedules another attempt.
						MyLogger.getLogger(CallerDisplayService.class.getName()).e("", e);
					}
				}
			}, 1500);
		}
	}
}
