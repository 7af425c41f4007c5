/*
 * Runs as a started background service that logs the user into the IM server, brings local
 * conversations and messages up to date, then logs into the VoIP server and tracks the single
 * active call. IM login success posts MSG_SYNC_AND_LOGIN_VOIP on EventBus. onEventMainThread
 * routes it to syncConvesations, which fetches conversation metadata. syncMessages then pulls
 * message history and parses it in pieces on a worker thread, while the VoIP login registers the
 * call, incoming-call and conference listeners. Call fields such as callState, callNumber,
 * callType and mCount are shared by the VoIP callbacks, the EventBus handlers, a one-second Timer
 * and the main-thread Handler that redraws the floating call view. Connection callbacks turn
 * account conflicts and removals into conflict or kick flows that end any call and log the user
 * out.
 */
package com.evrerel.ercs.message.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.NotificationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.app.event.main.FullScreenEvent;
import com.evrerel.ercs.app.event.main.KickedOutEvent;
import com.evrerel.ercs.app.event.main.XmppConnectionEvent;
import com.evrerel.ercs.app.event.message.ShowMaskEvent;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.app.event.talk.CallStateChanged;
import com.evrerel.ercs.app.event.talk.EventState;
import com.evrerel.ercs.common.base.activity.FrameworkActivityManager;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.contact.ContactMgr;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.service.MailPollIntentService;
import com.evrerel.ercs.main.activity.TeamManageActivity;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.bean.MyCMMessageReceivedCallBack;
import com.evrerel.ercs.message.bean.MyOnConnectionListener;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;
import com.evrerel.ercs.message.manager.ConversationManager;
import com.evrerel.ercs.message.manager.GroupManager;
import com.evrerel.ercs.message.manager.MessageManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.talk.activity.CallActivity;
import com.evrerel.ercs.talk.activity.ConferenceActivity;
import com.evrerel.ercs.talk.activity.ConferenceVideoActivity;
import com.evrerel.ercs.talk.asyncTask.GetMySelfMeetingsTask;
import com.evrerel.ercs.talk.callback.OnConferencesCallBack;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.evrerel.ercs.talk.manager.FloatViewManager;
import com.evrerel.ercs.talk.util.MediaPlayerManager;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.HistoryMessageManager;
import com.selrilin.sdk.utils.CMChatListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.api.utils.VoIPServerConnectListener;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPCallStateCallBack;
import com.mobile.voip.sdk.callback.VoIPConferenceStateCallBack;
import com.mobile.voip.sdk.callback.VoIPInComingCallListener;
import com.mobile.voip.sdk.callback.VoIPLoginCallBack;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service implements VoIPCallStateCallBack {

	public static final String TAG = "MessageService:";

	public static final String PACKAGE_INFO = "com.evrerel.ercs.message.service.MessageService";

	/**
	 * Intent extra keys written by startMessageService and read back in doXmppLogin.
	 */
	public static final String XMPP_USER_NAME = "user_name";
	public static final String XMPP_USER_PASSWORD = "user_password";
	/**
	 * Preferences key under which callState is stored on answer, release, call rebuild and forced
	 * teardown.
	 */
	public static final String VOIP_CALLSTATE = "callState";

	// talkInfo
	private int callType;
	/**
	 * Number of the peer or conference in the current call; null while idle. The make and join
	 * methods compare it to decide whether a request targets the call already in progress.
	 */
	private String callNumber = null;
	/**
	 * Display name copied from the background event in showCallingNotification and handed to the
	 * float view by updateTalkingNum.
	 */
	private String callFloatName = "";
	/**
	 * True only when the incoming-call listener accepted the call. It is inverted into the
	 * outgoing flag of the saved record and is one input of getCallReadState.
	 */
	private boolean callIncoming = false;
	/**
	 * Speaker and mute settings copied from BackGroundCallState, reapplied by CALL_SPEAK_ON, and
	 * cleared when the call ends.
	 */
	private boolean callSpeakerOn = false;
	private boolean callMute = false;
	/**
	 * True from showCallingNotification until the handler receives -1. While it is false, the
	 * handler skips text updates for the float view.
	 */
	private boolean isShowFloat = false;
	private Timer mTimer = null;
	/**
	 * Seconds counter. The timer adds one per tick, showCallingNotification and CALL_UPDATE_TIME
	 * set it from the event, and answering or the end of alerting resets it to 0. It is a boxed
	 * Integer, so it must hold a value before initTimeTask runs its first increment.
	 */
	private Integer mCount;
	/**
	 * Becomes true only in onCallAnswered; it is one of the conditions that make a saved call
	 * record read.
	 */
	private boolean isGetThrough = false;
	/**
	 * Raised only for the record saved during forced teardown, then cleared right after.
	 */
	private boolean isHangupSelf = false;
	/**
	 * 0 means idle. The callbacks set 1 proceeding, 5 alerting, 6 alerting stopped, 3 answered and
	 * 4 failed, and the handler also shows text for 2. Any nonzero value counts as busy in the
	 * make and join methods and in the incoming-call listener.
	 */
	private int callState;

	// servicer 的 message
	public static final int CALL_MAKE_AUDIO = 8000;
	/**
	 * Codes carried in BackGroundCallState.code and dispatched by onEventMainThread. Codes 0 and 1
	 * there also stop the timer and show the call notification.
	 */
	public static final int CALL_MAKE_VIDEO = 8001;
	public static final int CALL_MAKE_CONFERENCE = 8002;
	public static final int CALL_JOIN_CONFERENCE = 8003;
	public static final int CALL_SPEAK_ON = 8004;
	public static final int CALL_UPDATE_TIME = 8005;
	public static final int MSG_SYNC = 8006;
	public static final int CALL_FLOAT_ENTER = 8007;
	public static final int MSG_SYNC_AND_LOGIN_VOIP = 8008;
	public static final int CALL_MODE_NORMAL = 8009;
	public static final int RESET_CALL_STATE = 8010;
	public static final int CONFLICT_LOGIN_KICK = 8010;
	public static final int VOIP_LOGIN_SUCCESS = 8011;
	/**
	 * 34848 equals 0x8820, the plain Integer that onEventMainThread(Integer) reacts to.
	 */
	public static final int STOP_TIME_TASK = 34848;

	/**
	 * Notification id shared by showCallingNotification and stopTimeTask, so at most one call
	 * notification exists at a time.
	 */
	public static final int NOTIFICATION_FLAG = 900; // 通话通知id

	/**
	 * Created in onCreate. It plays the outgoing ring tone during alerting and is stopped on
	 * answer, when alerting stops, and on release.
	 */
	private MediaPlayerManager mediaPlayerManager;

	/**
	 * Opens the call screen. It is rebuilt on every refresh, so tapping the notification or the
	 * float view reopens the screen with the current state and duration.
	 */
	private PendingIntent pendingIntent;

	/**
	 * Call-screen intent built by showCallingNotification and kept so updatePendingIntent can
	 * rewrite its extras.
	 */
	private Intent intent;
	/**
	 * Recipient captured from MessageReceiver when an incoming one-to-one call arrives. It is
	 * passed into the saved call record and cleared on release.
	 */
	private String mCurrentRecipient = "";
	/**
	 * Set in onDestroy and cleared on create and start. The sync loops check it between messages
	 * and between pieces, and stop early so nothing is written after the service has gone.
	 */
	private boolean logouted = false;

	/**
	 * Starts the service with the IM credentials as extras. onStartCommand hands this intent to
	 * doXmppLogin, which then uses these extras instead of the stored account. Calling it while
	 * the service runs triggers another login.
	 */
	public static void startMessageService(Context context, String username, String password) {
		MyLogger.getLogger().d(TAG + "startMessageService:");
		Intent intent = new Intent(context, MessageService.class);
		intent.putExtra(XMPP_USER_NAME, username);
		intent.putExtra(XMPP_USER_PASSWORD, password);
		context.startService(intent);

	}

	/**
	 * Stopping the service runs onDestroy, which logs out of both IM and VoIP.
	 */
	public static void stopMessageService(Context context) {
		Intent intent = new Intent(context, MessageService.class);
		context.stopService(intent);
	}

	/**
	 * Restarts the counter: any existing Timer is cancelled first, so only one ever ticks. The
	 * daemon timer ticks first after 500 ms and then every 1000 ms. Each tick adds one to mCount
	 * and refreshes the pending intent on the timer's own thread, which is why updatePendingIntent
	 * hands UI work to mHandler.
	 */
	private void initTimeTask() {
		MyLogger.getLogger().w(TAG + "initTimeTask");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (MessageService.this) {
					mCount++;
				}
				updatePendingIntent();
			}
		}, 500, 1000);

	}

	/**
	 * A cancelled Timer cannot be rescheduled, so initTimeTask always creates a new one. This
	 * method also removes the call notification and posts -1 so the handler takes down the float
	 * view on the main thread.
	 */
	private void stopTimeTask() {
		MyLogger.getLogger().w(TAG + "stopTimeTask");
		if (mTimer != null) {
			mTimer.cancel();
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_FLAG);
		mHandler.sendEmptyMessage(-1);
	}

	/**
	 * Opens the conference screen to create a new conference, and refuses with a toast whenever
	 * any call is active. callType 2 selects the audio conference screen; any other value selects
	 * the video one. The current foreground activity supplies the context for both the toast and
	 * the launch.
	 */
	private void makeConferenceCall(Context context, int callType, String conferenceNumber,
			String conferenceName, ArrayList<Contact> con_member) {
		if (callState != 0) {
			Toast.makeText(mContext, R.string.you_call_ing, Toast.LENGTH_SHORT).show();
			return;
		}

		Context c = FrameworkActivityManager.getInstance().currentActivity();
		Intent intent = new Intent(c, callType == 2 ? ConferenceActivity.class : ConferenceVideoActivity.class);
		intent.putExtra("call_type", callType);
		intent.putExtra("call_member", con_member);
		intent.putExtra("call_incoming", false);
		intent.putExtra("call_number", conferenceNumber);
		intent.putExtra("call_show_name", conferenceName);
		intent.putExtra("call_state", callState);
		intent.putExtra("call_count", mCount);
		intent.putExtra("call_speaker_on", callSpeakerOn);
		intent.putExtra("call_mute", callMute);
		intent.putExtra("call_session", 0);
		intent.putExtra("call_create",true);
		//判断是否正在通话
		if (callState != 0) {
			if (conferenceNumber != null && !conferenceNumber.equals(callNumber)) {
				Toast.makeText(c, R.string.you_call_ing, Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra("call_ongoing", true);
		}
		c.startActivity(intent);
	}

	/**
	 * Opens the conference screen to join an existing conference. Automatic joins posted by
	 * syncConferences are dropped silently while busy. A manual join during a call either
	 * reattaches to the same conference or is refused with a toast for a different conference
	 * number.
	 */
	private void joinConferenceCall(Context context, int callType, String conferenceNumber,
			String conferenceName,boolean auto) {

		// 自动重连会议的情况下 如果通话中 不发起
		if (auto&&callState != 0) {
			MyLogger.getLogger().w("joinConferenceCall return ");
			return;
		}

		Intent intent;
		Context activity = FrameworkActivityManager.getInstance().currentActivity();
		// Without a foreground activity the service context starts the screen, and Android
		// requires FLAG_ACTIVITY_NEW_TASK for a start from a non-activity context.
		if (activity == null) {
			activity = context;
			intent = new Intent(context, callType == 2 ? ConferenceActivity.class : ConferenceVideoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent = new Intent(activity, callType == 2 ? ConferenceActivity.class : ConferenceVideoActivity.class);
		}
		intent.putExtra("call_incoming", false);
		intent.putExtra("call_number", conferenceNumber);
		intent.putExtra("call_show_name", conferenceName);
		intent.putExtra("call_state", callState);
		intent.putExtra("call_count", mCount);
		intent.putExtra("call_speaker_on", callSpeakerOn);
		intent.putExtra("call_mute", callMute);
		intent.putExtra("call_type", callType);
		intent.putExtra("call_create",false);
		if (callState != 0) {
			MyLogger.getLogger().w("callType:"+callType+",callNumber:"+callNumber+",conferenceNumber:"+conferenceNumber);
			if (!conferenceNumber.equals(callNumber)) {
				Toast.makeText(activity, R.string.you_call_ing, Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra("call_ongoing", true);
		}
		activity.startActivity(intent);
	}

	/**
	 * Opens CallActivity for a one-to-one call of the given type. During a call, the same peer
	 * with the same type reopens the running call as ongoing. Any other combination shows a toast
	 * and stops, for example a video request to the peer of a running audio call. On success the
	 * target is stored with callIncoming false, so the later release saves an outgoing record.
	 */
	private void make1V1Call(Context context, String username, String showName, int type) {
		Context activity = FrameworkActivityManager.getInstance().currentActivity();
		Intent intent = new Intent(activity, CallActivity.class);
		intent.putExtra("call_type", type);
		intent.putExtra("call_incoming", false);
		intent.putExtra("call_number", username);
		intent.putExtra("call_show_name", showName);
		intent.putExtra("call_state", callState);
		intent.putExtra("call_count", mCount);
		intent.putExtra("call_mute", callMute);
		// Video calls always start with the speaker on; audio calls keep the last speaker setting.
		intent.putExtra("call_speaker_on", type == VoIP.CallType
				.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO) ? true : callSpeakerOn);
		if (callState != 0) {
			if (!username.equals(callNumber) || type != callType) {
				if (type == VoIP.CallType
						.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {
					Toast.makeText(activity, R.string.you_call_ing, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, R.string.you_call_ing, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			intent.putExtra("call_ongoing", true);
		}
		// These fields are written only after the busy check, so a refused request leaves the
		// running call's fields untouched.
		callNumber = username;
		callType = type;
		callIncoming = false;
		activity.startActivity(intent);
	}

	private void makeVideoCall(Context context, String username, String showName) {
		make1V1Call(context, username, showName, VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO));
	}

	private void makeAudioCall(Context context, String username, String showName) {
		make1V1Call(context, username, showName, VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_AUDIO));
	}

	/**
	 * Fires the last pending intent built for the call notification to reopen the call screen. It
	 * does nothing before showCallingNotification has built one, and a cancelled intent is only
	 * logged.
	 */
	public void makeFloatEnterCall() {

		if (pendingIntent ==null){
			return;
		}
		Context activity = FrameworkActivityManager.getInstance().currentActivity();
		Intent intent = new Intent();
		try {
			pendingIntent.send(activity, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			MyLogger.getLogger().e("float pendingIntent " + e);
			e.printStackTrace();
		}

	}

	/**
	 * Moves a call into the background. One-to-one audio or video uses CallActivity, conference
	 * audio uses ConferenceActivity, and everything else uses the video conference screen. It
	 * shows the float view, copies the call settings from the event into the service fields,
	 * starts the counter and posts an ongoing notification. The intent and builder stay in fields
	 * for later refreshes.
	 */
	private void showCallingNotification(BackGroundCallState b) {
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (b.callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_AUDIO) || b.callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {
			intent = new Intent(this, CallActivity.class);
		} else if (b.callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO)) {
			intent = new Intent(this, ConferenceActivity.class);
		} else {
			intent = new Intent(this, ConferenceVideoActivity.class);
		}
		isShowFloat = true;

		FloatViewManager.getInstance().createView();

		intent.putExtra("call_incoming", b.incoming);
		intent.putExtra("call_type", b.callType);
		intent.putExtra("call_show_name", b.call_show_name);
		intent.putExtra("call_number", b.call_number);
		intent.putExtra("call_speaker_on", b.call_speaker_on);
		intent.putExtra("CALL_CAMERA_BACK", b.call_camera_back);
		intent.putExtra("call_ongoing", true);
		intent.putExtra("call_session", b.call_session);
		intent.putExtra("call_create",false);
		// Must be assigned before initTimeTask, because the first tick increments it.
		synchronized (this) { mCount = b.count; }

		callType = b.callType;
		callNumber = b.call_number;
		callIncoming = b.incoming;
		callSpeakerOn = b.call_speaker_on;
		callMute = b.call_mute;
		callFloatName = b.call_show_name;

		// Started only after the fields are copied, so the first refresh sees this call.
		initTimeTask();

		intent.putExtra("call_state", callState);
		intent.putExtra("call_count", mCount);
		intent.putExtra("call_mute", callMute);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so a single call-screen intent always carries the latest values.
		pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setTicker("企业飞信通话中...")
				.setContentTitle("企业飞信")
				.setContentText("  正在通话中...")
				.setContentIntent(pendingIntent).setOngoing(true);

		Notification notify = builder.getNotification();

		pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		mNM.notify(NOTIFICATION_FLAG, notify);
	}

	private Notification.Builder builder;

	/**
	 * Runs on every timer tick and on the call-state callbacks, and does nothing until
	 * showCallingNotification has created the intent and builder. It writes the current state and
	 * count into the intent, rebuilds the pending intent with the extras replaced in place, and
	 * posts message 0 so the main-thread handler refreshes the float view text.
	 */
	private void updatePendingIntent() {
		if (intent == null || builder == null) {
			return;
		}
		intent.putExtra("call_state", callState);
		intent.putExtra("call_count", mCount);
		pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		mHandler.sendEmptyMessage(0);

	}

	/**
	 * Receives plain Integer events and acts only on 0x8820, the STOP_TIME_TASK value.
	 */
	public void onEventMainThread(Integer code) {
		if (code == 0x8820) {
			stopTimeTask();
		}
	}

	/**
	 * Main-thread dispatcher for BackGroundCallState events; other IEventType events are ignored.
	 * Because EventBus delivers here on the main thread, call starts, sync starts and teardown all
	 * begin there. Only the parsing of synced messages moves to a worker inside syncMessages.
	 */
	public void onEventMainThread(IEventType eventType) {
		if (eventType instanceof BackGroundCallState) {
			BackGroundCallState b = (BackGroundCallState) eventType;
			MyLogger.getLogger().w(TAG + ",onEventMainThread， code:" + b.code);

			switch (b.code) {
				case 0:
					stopTimeTask();
					break;
				case 1:
					showCallingNotification(b);
					break;
				case MessageService.CALL_MAKE_AUDIO:
					makeAudioCall(this, b.call_number, b.call_show_name);
					break;
				case MessageService.CALL_MAKE_VIDEO:
					makeVideoCall(this, b.call_number, b.call_show_name);
					break;
				case MessageService.CALL_MAKE_CONFERENCE:
					makeConferenceCall(this, b.callType, b.call_number, b.call_show_name, b.con_member);
					break;
				case MessageService.CALL_JOIN_CONFERENCE:
					joinConferenceCall(this, b.callType, b.call_number, b.call_show_name,b.auto);
					break;
				case MessageService.CALL_SPEAK_ON:
					// Reapplies the service's mute state and turns the speaker on when it was on.
					// This branch only turns the speaker on, never off.
					VoIPManager.getInstance().setInputMute(callMute);
					if (callSpeakerOn) {
						VoIPUtil.setCallSpeakerOn(mContext, true);
					}
					break;
				case MessageService.CALL_UPDATE_TIME:
					// Call screens report their running duration, so the counter continues from
					// that value.
					synchronized (this) { mCount = b.count; }
					break;

				case MessageService.MSG_SYNC:
					syncConvesations(false);
					break;
				case MessageService.MSG_SYNC_AND_LOGIN_VOIP:
					syncConvesations(true);
					break;
				case MessageService.CALL_FLOAT_ENTER:
					makeFloatEnterCall();
					break;
				case MessageService.CALL_MODE_NORMAL:
					VoIPUtil.setNormalAudio(mContext);
					break;
				// Forced teardown posted by beConflict and beKicked. It does what onCallReleased
				// does without waiting for a VoIP callback. Conference data is cleared, or a
				// one-to-one record is saved with isHangupSelf raised so getCallReadState marks it
				// read. All call fields are then reset and state 0 is stored.
				case MessageService.CONFLICT_LOGIN_KICK:
					MyLogger.getLogger(TAG).i("=====self release=====");
					if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO) ||
							callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO)) {
						RCSApp.getInstance().getPreferences().edit().remove("conference_data_cache").commit();
					} else {
						// Raised just before the record is saved so it counts as read, and cleared
						// again below with the other fields.
						isHangupSelf = true;
						//保存通话记录
						MessageReceiver.getInstance().buildRecordTextAndSave(mCurrentRecipient, callIncoming?false:true,
								callType, getCallReadState(), callNumber, callEndState, mCount);
					}

					// Reset only after the record is saved, because saving reads callNumber,
					// callType and mCount.
					callState = 0;
					callMute = false;
					callNumber = null;
					callSpeakerOn = false;
					isGetThrough = false;
					callFloatName = "";
					mCurrentRecipient = "";
					isHangupSelf = false;

					RCSApp.getInstance().getPreferences().edit().putInt(VOIP_CALLSTATE,
							callState).commit();

					// Hands the cleared number, name and type to the float view manager.
					updateTalkingNum();

					// 取消静音，取消float框
					VoIPManager.getInstance().setInputMute(0, false);
					stopTimeTask();
					VoIPUtil.setNormalAudio(MessageService.this);
					EventBus.getDefault().post(new BackGroundCallState(4112));
					// 标识通话状态结束
					VoIPManager.getInstance().setCallState(false);
					break;
			}
		}

	}

	/**
	 * Built on the main thread together with the service, so timer ticks and callbacks use it to
	 * touch the float view on the UI thread. what -1 removes the float view; any other value
	 * refreshes its text from callState, but only while the view is shown. State 3 shows mCount
	 * formatted by converCountToTime, and states 1 and 6 leave the text unchanged.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == -1) {
				isShowFloat = false;
				FloatViewManager.getInstance().removeTalkingInfo();
				FloatViewManager.getInstance().cancelFloatView();
			} else {
				if (!isShowFloat) {
					return;
				}
				String duration = "";
				switch (callState) {
					case 2:
						duration = "来电中";
						FloatViewManager.getInstance().updateCallState(duration);
						break;
					case 3:
						duration = VoIPUtil.converCountToTime(mCount);
						FloatViewManager.getInstance().updateCallState(duration);
						break;
					case 5:
						duration = "正在呼叫";
						FloatViewManager.getInstance().updateCallState(duration);
						break;
					case 0:
					case 4:
						duration = "已结束";
						FloatViewManager.getInstance().updateCallState(duration);
						break;
				}
			}
		}
	};

	/**
	 * The call is being set up; state 1 is forwarded to the screens through CallStateChanged.
	 */
	@Override
	public void onCallProceeding(int session) {
		callState = 1;
		MyLogger.getLogger().w(TAG + "onCallProceeding ,post");
		EventBus.getDefault().post(new CallStateChanged(callState));
	}

	/**
	 * The peer is ringing: state 5 and the outgoing tone start. The end state becomes
	 * CALL_CANNELED, so a release before any answer is saved as a cancelled call.
	 */
	@Override
	public void onCallAlerting(int session) {
		callState = 5;
		EventBus.getDefault().post(new CallStateChanged(5));
		updatePendingIntent();
		if (mediaPlayerManager != null) {
			mediaPlayerManager.startOutGoingMusic();
		}
		callEndState = CallEndState.CALL_CANNELED;
		isGetThrough = false;
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Ringing ended: state 6, the counter is reset and the tone stops. The end state becomes
	 * CALL_FAILED unless a later answer replaces it with CALL_TALKING.
	 */
	@Override
	public void onStopCallAlerting(int session) {
		callState = 6;
		EventBus.getDefault().post(new CallStateChanged(6));
		updatePendingIntent();
		synchronized (this) { mCount = 0; }
		if (mediaPlayerManager != null) {
			mediaPlayerManager.stop();
		}
		callEndState = CallEndState.CALL_FAILED;
	}

	/**
	 * Answered: state 3 is stored in preferences and the counter restarts at 0, so the shown and
	 * saved duration counts from the answer. For example, 65 ticks later the float view shows
	 * converCountToTime(65). isGetThrough makes the record read.
	 */
	@Override
	public void onCallAnswered(int session) {
		callState = 3;
		EventBus.getDefault().post(new CallStateChanged(3));
		RCSApp.getInstance().getPreferences().edit().putInt(VOIP_CALLSTATE, callState).commit();
		synchronized (this) { mCount = 0; }
		updatePendingIntent();
		if (mediaPlayerManager != null) {
			mediaPlayerManager.stop();
		}
		callEndState = CallEndState.CALL_TALKING;
		isGetThrough = true;
		mHandler.sendEmptyMessage(0);
	}

	//发起语音呼叫失败
	@Override
	public void onMakeCallFailed(int channel, int reason) {
		// An outgoing call failed: state 4. Reasons 4 and 403 are announced as CallStateChanged
		// 80 and 81 (the conference screens' "no such meeting" / "no permission") instead of 4. Reason 486 maps to CALL_REFUSED, which
		// the enum marks as the busy case, and every other reason maps to CALL_FAILED.
		MyLogger.getLogger().i("onMakeCallFailed reason: " + reason);
		callState = 4;
		if (reason == 4) {
			EventBus.getDefault().post(new CallStateChanged(80));
		} else if (reason == 403) {
			EventBus.getDefault().post(new CallStateChanged(81));
		} else {
			EventBus.getDefault().post(new CallStateChanged(4));
		}
		stopTimeTask();
		updatePendingIntent();

		if (reason == 486) {
			callEndState = CallEndState.CALL_REFUSED;
		} else {
			callEndState = CallEndState.CALL_FAILED;
		}
		isGetThrough = false;
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Handles only session 0; any other session returns at once. A conference call only clears its
	 * cached data. A one-to-one call saves a record built from the fields gathered during the
	 * call: direction, read state, end state and duration. The record is saved before the reset
	 * below because it reads those fields.
	 */
	@Override
	public void onCallReleased(int session) {
		if (session != 0) return;
		updatePendingIntent();
		MyLogger.getLogger().w(TAG + "onCallReleased ,post");
		EventBus.getDefault().post(new CallStateChanged(0));

		if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO) ||
				callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO)) {
			RCSApp.getInstance().getPreferences().edit().remove("conference_data_cache").commit();
		} else {
			//保存通话记录
			MessageReceiver.getInstance().buildRecordTextAndSave(mCurrentRecipient, callIncoming?false:true,
					callType, getCallReadState(), callNumber, callEndState, mCount);
		}

		// Back to idle. State 0 is stored so readers of the preference see that no call is active.
		callState = 0;
		callNumber = null;
		callSpeakerOn = false;
		callMute = false;
		isGetThrough = false;
		callFloatName = "";
		mCurrentRecipient = "";

		RCSApp.getInstance().getPreferences().edit().putInt(VOIP_CALLSTATE, callState).commit();
		updateTalkingNum();

		// Unmutes, marks VoIP idle, stops the timer (which also removes the notification and float
		// view), stops any tone and restores normal audio routing.
		VoIPManager.getInstance().setInputMute(session, false);
		// 标识通话状态结束
		VoIPManager.getInstance().setCallState(false);
		stopTimeTask();
		if (mediaPlayerManager != null) {
			mediaPlayerManager.stop();
		}
		VoIPUtil.setNormalAudio(this);
	}



	/**
	 * A call switch is announced to the screens as 15; callState itself is unchanged.
	 */
	@Override
	public void onReceiveCallSwitch(int session) {
		EventBus.getDefault().post(new CallStateChanged(15));
		updatePendingIntent();
	}

	/**
	 * A rebuild result is announced as 17, and the current callState is stored again.
	 */
	@Override
	public void onCallReBuildResult(int session, int callType) {
		EventBus.getDefault().post(new CallStateChanged(17));
		RCSApp.getInstance().getPreferences().edit().putInt(VOIP_CALLSTATE, callState).commit();
		updatePendingIntent();
	}

	/**
	 * Returns null, so the service can only be started, not bound; other components reach it
	 * through EventBus.
	 */
	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The service itself, set in onCreate; used for toasts and audio routing.
	 */
	private Context mContext;
	/**
	 * These three VoIP listeners are built in onCreate, registered only after a successful VoIP
	 * login in doVoipLoginAfterIM, and removed in onDestroy.
	 */
	private VoIPInComingCallListener voIpInComingCallListener;
	private VoIPServerConnectListener serverConnectListener;
	private VoIPConferenceStateCallBack confStateCallback;

	/**
	 * Registers with EventBus before anything can post to this service and builds the VoIP
	 * listeners. No login happens here; login waits for onStartCommand.
	 */
	@Override
	public void onCreate() {
		MyLogger.getLogger().d(TAG + "onCreate");
		logouted = false;
		super.onCreate();
		mContext = this;
		mediaPlayerManager = new MediaPlayerManager(this);
		EventBus.getDefault().register(this);


		voIpInComingCallListener = new VoIPInComingCallListener() {

			@Override
			public void onInComingCall(String phoneNumber, VoIP.CallType type, int session) {
				// Only one call at a time: a new incoming session during a call is hung up at
				// once.
				if (callState != 0) {
					VoIPManager.getInstance().hangUpCall(session);
				} else {
					VoIPManager.getInstance().setCallState(true);
					// The caller id is cut at the first underscore for the contact lookup, so
					// "abc_42" becomes "abc". Without a match the shown name stays empty.
					Contact contact = ContactDaoHelper.getInstance().getContactByNum(phoneNumber.split("_")[0]);
					String show_name = "";
					if (contact != null) {
						show_name = contact.getName();
					}
					if (VoIP.CallType.toInt(type) == VoIP.CallType.toInt(
							VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO)
							|| VoIP.CallType.toInt(type) == VoIP.CallType.toInt(
							VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO)) {
						VoIPUtil.startInComingConferenceCall(MessageService.this, session,
								VoIP.CallType.toInt(type), phoneNumber, show_name);
					} else {
						// Only one-to-one calls capture the current recipient, because only they
						// save a call record on release.
						mCurrentRecipient = MessageReceiver.getInstance().getCurrentRecipient();
						VoIPUtil.startInComing1V1Call(MessageService.this, session,
								VoIP.CallType.toInt(type), phoneNumber, show_name);
					}
					callNumber = phoneNumber;
					callType = VoIP.CallType.toInt(type);
					callIncoming = true;
					// Starts as a missed call. Answering changes the end state to CALL_TALKING, so
					// a release without an answer saves a missed call.
					callEndState = CallEndState.CALL_MISS;
				}
			}

		};

		// Only a successful login does work here. It announces VOIP_LOGIN_SUCCESS and searches for
		// a conference the user created so the user can rejoin it, using phone plus "_" plus corp
		// id as the account name.
		serverConnectListener = new VoIPServerConnectListener() {

			@Override
			public void onLoginSucceed() {
				MyLogger.getLogger(TAG).e(" VoIP onLoginSucceed");
				EventBus.getDefault().post(new BackGroundCallState(VOIP_LOGIN_SUCCESS));
				String usrname = AccountManager.getInstance().getAccount().getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
				syncConferences(usrname);
			}

			@Override
			public void onLoginFailed(int failedReason) {
				MyLogger.getLogger(TAG).e(" VoIP onLoginFailed  reason: " + failedReason);
			}

			@Override
			public void onDisConnected(int failedReason) {
				MyLogger.getLogger(TAG).e(" VoIP onDisConnected  reason: " + failedReason);
			}

			@Override
			public void onConnectSucceed() {
				MyLogger.getLogger(TAG).e(" VoIP onConnectSucceed");
			}

		};


		// Turns conference events into EventState codes for the screens: 90004 closed, 90005
		// kicked, 90006 updated, 90007 muted and 90008 SSRC changed. The mute flag travels as "1"
		// or "0" and the screen index as a string.
		confStateCallback = new VoIPConferenceStateCallBack() {

			@Override
			public void onConferenceClosed(String conferNum) {
				EventBus.getDefault()
						.post(new EventState(90004, conferNum));
			}

			@Override
			public void onConferenceKicked(String conferNum, String kicked) {
				EventBus.getDefault()
						.post(new EventState(90005, conferNum, kicked));
			}

			@Override
			public void onConferenceMuted(String conferNum, boolean mute) {
				EventBus.getDefault().post(new EventState(90007, conferNum,
						mute ? "1" : "0"));
			}

			@Override
			public void onConferenceUpdated(String conferNum) {
				EventBus.getDefault()
						.post(new EventState(90006, conferNum));
			}

			@Override
			public void onConferenceSSRCChanged(int screen, String ssrc) {
				EventBus.getDefault().post(
						new EventState(90008, String
								.valueOf(screen), ssrc));
			}
		};

	}

	/**
	 * Sets logouted before the other steps, so running sync work stops and drops its results at
	 * its next check. It then logs out of IM and VoIP, stops EventBus delivery, removes the float
	 * view and unregisters the VoIP listeners.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		logouted = true;
		MyLogger.getLogger().d(TAG + "onDestroy");
		MessageSender.getInstance().release();
		CMIMHelper.getCmAccountManager().doLogOut();
		EventBus.getDefault().unregister(this);
		FloatViewManager.getInstance().cancelFloatView();
		if (mTimer != null) {
			mTimer.cancel();
		}
		// 取消语音登录
		VoIPManager.getInstance().dlLogout();
		VoIPManager.getInstance().removeCallStateListener(this);
		VoIPManager.getInstance().removeConferenceStateListener(confStateCallback);
		VoIPManager.getInstance().removeServerConnectListener(serverConnectListener);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MyLogger.getLogger().d(TAG + "onStart");
		super.onStart(intent, startId);
	}

	/**
	 * Every start, including a system restart, clears logouted and logs in again. START_STICKY
	 * lets Android recreate the service after it is killed and call this method with a null
	 * intent, which doXmppLogin handles.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLogger.getLogger().d(TAG + "onStartCommand:");
		logouted = false;
		doXmppLogin(intent);
		return Service.START_STICKY;
	}

	/**
	 * IM credentials from the last doXmppLogin. The password also serves as the VoIP password and
	 * token.
	 */
	private String name;
	private String password;

	private static final String PASSWORD_FIXED = "PASSWORD_PLACEHOLDER";

	/**
	 * With a null intent, as after a sticky restart, the credentials come from the stored account:
	 * user id plus "_" plus corp id, and the refresh token. Without a stored account no login
	 * happens. Otherwise the extras from startMessageService are used.
	 */
	private void doXmppLogin(Intent intent) {
		MyLogger.getLogger().d(TAG + "begin xmpp login");
		if (intent == null) {
			MyLogger.getLogger().d(
					TAG + "intent == null get user_name and user_password from local");
			if (AccountManager.getInstance().getAccount() == null) {
				return;
			}
			name = AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
			password = AccountManager.getInstance().getRefresh_token();
		} else {
			MyLogger.getLogger().d(
					TAG + "xmpp intent != null get user_name and user_password from intent");
			name = intent.getStringExtra(XMPP_USER_NAME);
			password = intent.getStringExtra(XMPP_USER_PASSWORD);
		}

		doLogin();
	}

	/**
	 * Logs into VoIP as phone plus "_" plus corp id, which differs from the IM name built from the
	 * user id, with the IM password. Listeners are registered only on success. Failure is ignored,
	 * so no calls arrive until a later login succeeds.
	 */
	private void doVoipLoginAfterIM() {

		Map<String, String> map = new HashMap<>();
		String usrname = AccountManager.getInstance().getAccount().getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
		map.put("account", usrname);
		map.put("password", password);
		VoIPManager.getInstance().doLogin(map, new VoIPLoginCallBack() {
			@Override
			public void onLoginSuccess() {
				VoIPManager.getInstance().setToken(password);
				// 监听呼入
				VoIPManager.getInstance().addInComingCallListener(
						voIpInComingCallListener);

				// Removing before adding keeps a single registration of this service even when
				// this login runs again.
				VoIPManager.getInstance().removeCallStateListener(MessageService.this);
				VoIPManager.getInstance().addCallStateListener(MessageService.this);
				VoIPManager.getInstance().addConferenceStateListener(confStateCallback);
				VoIPManager.getInstance().addServerConnectListener(
						serverConnectListener);
			}

			@Override
			public void onLoginFailed(int i) {
			}
		});
	}

	/**
	 * Logs into IM with the name and password fields, which doXmppLogin or an earlier call must
	 * already have set. The receive listener is attached when the server address loads, before
	 * onSuccess. After success, sync and VoIP login continue through EventBus on the main thread.
	 */
	public void doLogin() {
		MyLogger.getLogger().d(TAG + "xmpp do login name:" + name);

		MessageDaoHelper.getInstance().updateMessageAction();
		CMIMHelper.getCmAccountManager().doLogin(name, password, new CMChatListener.OnCMLoginListener() {
					@Override
					public void onServerAddressLoaded() {
						initMessageReceiveListener();
					}

					@Override
					public void onSuccess() {
						MyLogger.getLogger().d(TAG + "xmpp login success");
						initConnectionListener();

						MyLogger.getLogger().d(TAG + "xmpp login success, sync messages");
						// Routed by onEventMainThread to syncConvesations(true): conversations
						// first, then messages, then the VoIP login.
						EventBus.getDefault().post(new BackGroundCallState(
								MessageService.MSG_SYNC_AND_LOGIN_VOIP));
						EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_CONNECTED));
						RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
							@Override
							public void run() {
								GroupManager.getInstance().getSaveGroupFromServer();
							}
						});
						initMuteInfo();
					}

					@Override
					public void onFailed(String s) {
						// Failure stops the service. The server's wrong-credentials text starts
						// the conflict flow with flag -1 and no VoIP logout. The "user does not
						// exist" text triggers a corp check. Status 1 is posted in every case.
						stopSelf();
						MyLogger.getLogger().d(TAG + "xmpp login failed，the reason:" + s);
						if ("用户名或密码错误，请重新填写".equals(s)) {
							beConflict(-1,false);
						} else if ("用户名不存在".equals(s)) {
							//用corpid校验是否被踢
							RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
								@Override
								public void run() {
									checkImAccount();
								}
							});
						}
						EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_DISCONNECT));
					}
				});
	}

	//用户名不存在时 校验是否被踢
	private void checkImAccount() {
		// Asks the server to log the user into the corp. HTTP success means the account still
		// belongs to the corp, and the IM login is retried. Any failure is treated as a kick,
		// without VoIP logout.
		RequestParams params = new RequestParams();
		params.put("corp_id", AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
		params.put("sysIm", true);
		HttpEqClient.post("/neas/v1/user/login_corp", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				beKicked(false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {

				doLogin();
			}
		});
	}

	/**
	 * Fetches conversations changed since the account's sync timestamp and builds one Conversation
	 * per address in tempMap. Status 0 becomes hidden and 2 becomes top, and lastRead is kept as
	 * guid for later comparison with message guids. A malformed entry is skipped alone, while a
	 * missing list or modified field ends the sync after logging. The server's modified value is
	 * passed on so it is stored only after the messages are synced.
	 */
	private void syncConvesations(final boolean loginVoIP) {

		MyLogger.getLogger().d("MessageService:syncMessages begin，syncConvesations first");

		Long modified = AccountManager.getInstance().getAccount().getSyncConvModified();
		ConversationManager.getInstance().getConversationList(modified, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Map<String, Conversation> tempMap = new ArrayMap<>();
					JSONArray array = response.getJSONArray("convers");
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject obj = (JSONObject) array.get(i);
							String address = obj.getString("conver");
							Long lastRead = obj.getLong("lastRead");
							int status = obj.getInt("status");
							Conversation temp = new Conversation();
							temp.setHide(status == 0 ? 1 : 0);
							temp.setTop(status == 2 ? 1 : 0);
							temp.setGuid(lastRead);
							temp.setRecipient_address(address);
							temp.setDate(new Date(Long.valueOf(obj.getLong("updateTime"))));
							temp.setEdit_date(new Date(Long.valueOf(obj.getLong("updateTime"))));
							tempMap.put(address, temp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					syncMessages(tempMap, response.getLong("modified"),loginVoIP);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Any HTTP failure stops the service and posts status 1.
				stopSelf();
				EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_DISCONNECT));
				MyLogger.getLogger().d(TAG + "syncConvesations error, statusCode:" + statusCode + ",errorResponse");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				stopSelf();
				EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_DISCONNECT));
				MyLogger.getLogger().d(TAG + "syncConvesations error, statusCode:" + statusCode + ",responseString:" + responseString);
			}
		});

	}

	//分段同步
	private boolean doSyncMessagesInPieces(List<CMMessage> msgList, Map<String, Conversation> tempMap) {
		// Splits the history so each doSyncMessages call parses and stores a bounded batch. For
		// 1000 messages, the first 90 go alone, leaving 910; part = 3, count = 303, yu = 1, giving
		// [0,303), [303,606) and [606,910). For 200 messages, after 90 the remaining 110 give part
		// 0, which is raised to 1, so one piece. Returns false on logout, otherwise the last
		// piece's result.
		boolean result = false;
		//大于150时先处理前90条
		if (msgList.size() > 150) {
			// A small first batch is stored before the bulk of the history.
			List<CMMessage> subList = msgList.subList(0, 90);
			result = doSyncMessages(subList, tempMap);
			if (!result) return false;
			msgList = msgList.subList(90, msgList.size());
		}
		// part * count + yu always equals the remaining size, so the last piece takes the
		// remainder and no message is skipped.
		int part = msgList.size()/300;
		if (part == 0) {
			part = 1;
		}
		int count =  msgList.size() / part;
		int yu = msgList.size() % part;
		for (int i = 0; i < part; i++) {
			if (logouted) {
				MyLogger.getLogger().d("MessageService:syncMessages doSyncMessagesInPieces parse data， logouted");
				return false;
			}
			List<CMMessage> subList;
			if (i == part -1) {
				subList = msgList.subList(i*count, (i+1)*count + yu);
			} else {
				subList = msgList.subList(i*count, (i+1)*count);
			}
			result = doSyncMessages(subList, tempMap);
		}
		return result;
	}

	/**
	 * Sorts the batch, converts each CMMessage into local messages and saves them together. The
	 * conversation is created or looked up only when the chat type, sender or group differs from
	 * the previous message, so a run of messages to one conversation costs one lookup. A message
	 * that throws is logged and skipped, and lastCMMessage keeps the previous one. Chat types
	 * other than 0 and 1 are ignored.
	 */
	@SuppressWarnings("unchecked")
	private boolean doSyncMessages(final List<CMMessage> msgList,
									  Map<String, Conversation> tempMap) {
		MsgUtils.sortMessage(msgList);
		CMMessage cmMessage;
		CMMessage lastCMMessage = null;
		List<com.evrerel.ercs.app.db.bean.Message> mList = new ArrayList<>();
		MyLogger.getLogger().d("MessageService:syncMessages parse data begin");
		MessageReceiver messageReceiver = MessageReceiver.getInstance();
		Map<String, Conversation> conversationPojoMap = new HashMap<String, Conversation>();
		com.evrerel.ercs.app.db.bean.Message message;
		for (int i = 0; i < msgList.size(); i++) {
			if (logouted) {
				MyLogger.getLogger().d("MessageService:syncMessages parse data logouted");
				return false;
			}
			try {
				cmMessage = msgList.get(i);
				switch (cmMessage.getChatType()) {
					case 0:
						if (null == lastCMMessage || lastCMMessage.getChatType() != cmMessage.getChatType() ||
								!lastCMMessage.getFrom().equals(cmMessage.getFrom())) {
							MsgUtils.createConvertionIfNoExitsByMap(cmMessage.getFrom(), 0, tempMap);
						}
						// 会话的guid不小于消息guid时，将消息的 status 置为已读标记状态。

						Conversation c = tempMap.get(cmMessage.getFrom());
						// With lastRead 500, messages with guid 480 or 500 get status 11, and guid
						// 520 stays unchanged.
						if (c != null && c.getGuid() >= cmMessage.getGuid()) {
							cmMessage.setStatus(11);
						}
						// The contains check stops the same message object from being added twice.
						message = messageReceiver.onReceivedChatMessage(cmMessage,false);
						if (message != null && !mList.contains(message)) {
							mList.add(message);
						}
						break;
					case 1:
						if (null == lastCMMessage || lastCMMessage.getChatType() != cmMessage.getChatType() ||
								null == lastCMMessage.getGroupInfo() || !lastCMMessage.getGroupInfo().getGroupId().equals(cmMessage.getGroupInfo().getGroupId())) {
							// Only the exact GroupInfo class triggers group creation; subclasses
							// skip it.
							if (cmMessage.getGroupInfo().getClass().equals(GroupInfo.class)) {
								// 群信息为基本 GroupInfo 时，按需创建群
								messageReceiver.createGroupEQIfNotExist(cmMessage);
							}
							MsgUtils.createConvertionIfNoExitsByMap(cmMessage.getGroupInfo().getGroupId(), 1,tempMap);
						}
						// 会话的guid不小于消息guid时，将消息的 status 置为已读标记状态。
						c = tempMap.get(cmMessage.getGroupInfo().getGroupId());
						if (c != null && c.getGuid() >= cmMessage.getGuid()) {
							cmMessage.setStatus(11);
						}

						// One group message can produce several local messages, and all of them
						// are appended.
						List<com.evrerel.ercs.app.db.bean.Message> temp = messageReceiver.parseGroupMessage(cmMessage);
						if(!temp.isEmpty()) {
							mList.addAll(temp);
						}

						break;
				}

				lastCMMessage = cmMessage;
			} catch (Exception e) {
				MyLogger.getLogger().w(TAG + "syncMessages Exception:", e);
			}
		}
		MyLogger.getLogger().d("MessageService:syncMessages parse data end");
		// Clears the conversation ids collected by createConvertionIfNoExitsByMap during this
		// batch.
		MsgUtils.clearConvertionId();

		// After logout the parsed batch is dropped instead of being written.
		if (logouted) {
			MyLogger.getLogger().d("MessageService:syncMessages parse data logouted");
			return false;
		} else {
			saveMessageList(mList);
			MessageDaoHelper.getInstance().changeMessageFormat();
			EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
			return true;
		}
	}

	/**
	 * Writes the batch with one addList call instead of one insert per message, and queues
	 * downloads for it. It then moves the account's sync checkpoint to the guid of the list's last
	 * element, which syncMessages uses as the starting point next time. An empty list leaves the
	 * checkpoint unchanged.
	 */
	private void saveMessageList(List<com.evrerel.ercs.app.db.bean.Message> mList) {
		if (!mList.isEmpty()) {
			MyLogger.getLogger().d("MessageService:syncMessages not empty addList size:" + mList.size());
			MessageDaoHelper.getInstance().addList(mList, false);
			// 同步消息时，一次性插入数据库，消除 addData引起的多余操作。
			MyLogger.getLogger().d("MessageService:syncMessages not empty addList done");
			MessageReceiver.getInstance().onAddDownloadTask(mList);
			MyLogger.getLogger().d("MessageService:syncMessages not empty DownloadTask done");
			AccountManager.getInstance().getAccount().setSyncMessagesGuid(mList.get(mList.size() - 1).getGuid());
			mList.clear();
		} else {
			MyLogger.getLogger().d("MessageService:syncMessages sync messages empty ");
		}
	}

	//同步信息完成后同步集魔信息
	private void syncSentJimaoStatus() {
		// Called only after a sync has finished.
		JiMaoManager.getInstance().syncSentJimaoStatus();
	}

	/**
	 * Pulls history after the larger of the saved checkpoint and the highest guid stored locally.
	 * For example, checkpoint 1200 and local maximum 1350 start the sync at 1350.
	 */
	@SuppressWarnings("deprecation")
	private void syncMessages(final Map<String, Conversation> tempMap,
							  final Long modified, final boolean loginVoIP) {
		Account account = AccountManager.getInstance().getAccount();
		if (null == account) {
			MyLogger.getLogger().d("MessageService:syncMessages， account is null return");
			return;
		}
		Long guid = account.getSyncMessagesGuid();
		Long localMaxGuid = MessageDaoHelper.getInstance().getMaxGuidMessage(null);
		MyLogger.getLogger().d("MessageService:syncMessages， SyncMessagesGuid guid:" + guid + ",localMaxGuid guid:" + localMaxGuid);
		guid = guid <= localMaxGuid ? localMaxGuid : guid;


		MessageHistory history = new MessageHistory(null, guid, 500000);
		CMIMHelper.getHistoryMessageManager().syncMessages(history,
				new HistoryMessageManager.SyncMessageCallback() {

					@Override
					public void Success(final List<CMMessage> msgList) {
						MyLogger.getLogger().d(
								"MessageService:syncMessages，total size:" + msgList.size());

						// Parsing runs on the app executor instead of the callback thread. The
						// conversation timestamp is stored only when every piece finished without
						// logout. Unread counts and the mail poller's IM flag are updated either
						// way.
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								if (doSyncMessagesInPieces(msgList, tempMap)) {
								AccountManager.getInstance().getAccount()
										.setSyncConvModified(modified);

									RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
										@Override
										public void run() {
											syncSentJimaoStatus();
										}
									});
								}
								ConversationManager.getInstance().updateConversationByUnread(
										tempMap);
								MailPollIntentService.setIMConnected(true);
							}
						});

						// The VoIP login starts at once and runs alongside the parsing.
						if (loginVoIP) {
							doVoipLoginAfterIM();
						}
					}

					// With no list to parse, hide and top flags are applied directly, the
					// timestamp is stored, then the VoIP login and Jimao status sync follow.
					@Override
					public void RequestedAll() {
						MyLogger.getLogger().d(
								"MessageService:syncMessages，RequestedAll");
						ConversationManager.getInstance().updateConversationHideAndTop(
								tempMap);
						AccountManager.getInstance().getAccount()
								.setSyncConvModified(modified);
						if (loginVoIP) {
							doVoipLoginAfterIM();
						}
						syncSentJimaoStatus();
					}

					@Override
					public void Error(int errorCode, int responseCode) {
						// A history error stops the service and posts status 1.
						stopSelf();
						EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_DISCONNECT));
					}
				});
	}

	/**
	 * Fetches the user's meetings after VoIP login and posts an automatic join for the first one
	 * the user created. Meetings created by others are skipped. The loop stops at the first own
	 * meeting even when its number is empty, and then nothing is posted. auto = true lets
	 * joinConferenceCall drop the join while a call is active.
	 */
	public static void syncConferences(final String phone) {
		GetMySelfMeetingsTask task = new GetMySelfMeetingsTask(phone, new OnConferencesCallBack() {

			@Override
			public void onSuccess(ArrayList<ConfernceData> mList) {
				for (ConfernceData data : mList) {
					//自己创建的会议
					if (!data.getCreatePhone().equals(phone))continue;

					if (!TextUtils.isEmpty(data.getConfNumber())) {
						BackGroundCallState msg = new BackGroundCallState(MessageService.CALL_JOIN_CONFERENCE);
						msg.call_number = data.getConfNumber();
						msg.call_show_name = data.getConfName();
						msg.callType = data.getCallType();
						msg.auto = true;
						EventBus.getDefault().post(msg);
					}
					//仅第一个
					break;
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
			}

		});
		task.execute("");
	}

	/**
	 * Rebuilds the local mute table from the server: every muted contact and every muted group
	 * gets a row with notify 1 and detail 0. Existing rows are deleted first, so unmuted
	 * conversations lose their row, and then the conversation list is refreshed. Skipped after
	 * logout; errors are only logged.
	 */
	private void initMuteInfo() {
		if (logouted) {
			return;
		}
		CMIMHelper.getCmGroupManager().getGroupListFromServer(new CMChatListener.OnGroupListener() {
			@Override
			public void onSuccess(List<CMGroup> mList) {
				try {
					List<com.evrerel.ercs.app.db.bean.Notification> list = new ArrayList<>();
					List<String> contactMuteList = CMIMHelper.getCmContactManager().getMuteContacts();
					if (contactMuteList != null) {
						for (String address : contactMuteList) {
							com.evrerel.ercs.app.db.bean.Notification notification = new com.evrerel.ercs.app.db.bean.Notification();
							notification.set_address(address);
							notification.set_notify(1);
							notification.set_notify_detail(0);
							list.add(notification);
							MyLogger.getLogger().d("initMuteInfo contact="+address);
						}
					}

					if (mList != null) {
						for (CMGroup cmGroup : mList) {
							if(cmGroup.isMute()) {
								com.evrerel.ercs.app.db.bean.Notification notification = new com.evrerel.ercs.app.db.bean.Notification();
								notification.set_address(cmGroup.getGroupId());
								notification.set_notify(1);
								notification.set_notify_detail(0);
								list.add(notification);
								MyLogger.getLogger().d("initMuteInfo CMGroup="+cmGroup.getGroupId());
							}
						}
					}

					NotificationDaoHelper.getInstance().deleteAll();
					NotificationDaoHelper.getInstance().addList(list);
					EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
				} catch (Exception e) {
					MyLogger.getLogger().e("initMuteInfo error",e);
				}
			}

			@Override
			public void onFailed(String s) {
				MyLogger.getLogger().e("initMuteInfo fail "+s);
			}
		});
	}

	/**
	 * Conflict flow that also ends VoIP.
	 */
	private void beConflict(int messageFlag) {
		beConflict(messageFlag,true);
	}
	/**
	 * With logoutVoIP, any call is torn down locally through CONFLICT_LOGIN_KICK and VoIP is
	 * logged out. If the main tab activity is in the back stack, a full-screen notice receives the
	 * flag (0 for account conflict, -1 for rejected credentials or authorization). Otherwise the
	 * user is logged out at once.
	 */
	private void beConflict(int messageFlag, boolean logoutVoIP) {
		if (logoutVoIP) {
			EventBus.getDefault().post(new BackGroundCallState(
					MessageService.CONFLICT_LOGIN_KICK));
			VoIPManager.getInstance().dlLogout();
		}

		if (RCSApp.getInstance().isMainTabActivityInStack()) {
			EventBus.getDefault().post(new FullScreenEvent(messageFlag));
		} else {
			LoginManager.getInstance().logOut(getApplicationContext());
		}
	}

	/**
	 * Kick flow that also ends VoIP.
	 */
	private void beKicked() {
		beKicked(true);
	}

	/**
	 * With the main tab present, posts KickedOutEvent and optionally tears down VoIP. Otherwise it
	 * clears the mail preferences and all database data, then logs out. The VoIP teardown exists
	 * only in the first branch.
	 */
	private void beKicked(boolean logoutVoIP) {
		if (RCSApp.getInstance().isMainTabActivityInStack()) {
			EventBus.getDefault().post(new KickedOutEvent(KickedOutEvent.KICKED_OUT));
			if (logoutVoIP) {
				EventBus.getDefault().post(new BackGroundCallState(
						MessageService.CONFLICT_LOGIN_KICK));
				VoIPManager.getInstance().dlLogout();
			}
		} else {
			Preferences.getIntance(RCSApp.getInstance().getApplicationContext()).onDestroy();
			DbManager.getInstance().clearAllData();
			LoginManager.getInstance().logOut(RCSApp.getInstance().getApplicationContext());
		}
	}

	/**
	 * Attached after each IM login success. A reconnect posts status 4, resyncs through MSG_SYNC
	 * without a new VoIP login, and refreshes contacts. The other callbacks mark IM as
	 * disconnected for the mail poller and post 2, 5 or 6 before any conflict or kick handling.
	 */
	private void initConnectionListener() {
		CMIMHelper.getCmAccountManager().addConnectionListener(new MyOnConnectionListener() {
			@Override
			public void onReConnected() {
				MyLogger.getLogger().d(TAG + "xmpp reConnected");
				EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_RECONNECTED));
				final String phone = AccountManager.getInstance().getAccount().getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();

				MyLogger.getLogger().d(TAG + "xmpp reConnected, sync messages");
				EventBus.getDefault().post(new BackGroundCallState(
						MessageService.MSG_SYNC));

				ContactMgr.getInstance().update(true);
			}

			@Override
			public void onDisConnected() {
				MailPollIntentService.setIMConnected(false);
				MyLogger.getLogger().d(TAG + "xmpp disConnected");
				EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_CONNECTING));
			}

			@Override
			public void onAccountConflict() {
				MailPollIntentService.setIMConnected(false);
				EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_ACCOUNT_CONFLICT));
				MyLogger.getLogger().d(TAG + "xmpp account conflict");
				beConflict(0);
			}

			@Override
			public void onAccountDestroyed(String s) {
				MailPollIntentService.setIMConnected(false);
				MyLogger.getLogger().d(TAG + "xmpp account destroyed " + s);
				EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_ACCOUNT_DESTROYED));

				// A destroy reason of "exit" ends here without a kick.
				if("exit".equals(s)) {
					return;
				}

				// 非管理员才被踢出
				int key = AccountManager.getInstance().getAccount().getLoginCorporation().getUser_state();
				// Only users whose state lacks at least one bit of ADMINISTARTOR_FLAG are kicked,
				// so administrators stay logged in.
				if ((key & TeamManageActivity.ADMINISTARTOR_FLAG) != TeamManageActivity.ADMINISTARTOR_FLAG) {
					MyLogger.getLogger().d(TAG + "getLoginCorporation getUser_state :" + key);
					beKicked();
				}
			}

			@Override
			public void onAccountReconnectNotAuthorized() {
				MailPollIntentService.setIMConnected(false);
				MyLogger.getLogger().d(TAG + "xmpp account Reconnect Not Authorized");
				beConflict(-1);
			}

			@Override
			public void onAccountReconnectAccountDisabled() {
				MailPollIntentService.setIMConnected(false);
				MyLogger.getLogger().d(TAG + "xmpp account Reconnect account disable");
				beKicked();
			}
		});
	}

	/**
	 * Registers the SDK callback that stores incoming traffic. Most handlers move database work to
	 * the app executor. The two conversation callbacks update their rows on the calling thread.
	 */
	private void initMessageReceiveListener() {
		// 接收消息的监听
		CMIMHelper.addListeners(null,new MyCMMessageReceivedCallBack() {


					@Override
					public void onReceivedChatMessage(final CMMessage cmMessage) {
						MyLogger.getLogger().d(
								TAG + "receive chat message and guid is: " + cmMessage.getGuid()
										+ ",messaage send or recv:" + cmMessage.getSendOrRecv()
										+ cmMessage.getMessageBody().getContent() + ",服务器时间："
												+ new Date(cmMessage.getTime())
												+ ",本地时间：" + new Date(System.currentTimeMillis()));

						//自己发出的消息忽略
						if (cmMessage.getSendOrRecv() != 0 && cmMessage.getFrom().equals(
								AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id())) {
							// Drops echoes of the user's own sends: a message with nonzero send or
							// receive flag from the user's own userId plus "_" plus corpId.
							return;
						}

						MyLogger.getLogger().d(TAG + "receive chat message");

						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								// A stored packet id means the message was already handled, and
								// skipping it avoids a duplicate row.
								com.evrerel.ercs.app.db.bean.Message localMessage = MessageDaoHelper.getInstance().getDataByPacketId(cmMessage.getPacketId());
								if (localMessage != null) {
									MyLogger.getLogger().d(TAG + "localMessage already exist ,ignore it,packetId:" + cmMessage.getPacketId());
									return;
								}
								com.evrerel.ercs.app.db.bean.Message message = MessageManager.getInstance().getMessageReceiver().onReceivedChatMessage(cmMessage);
								MessageDaoHelper.getInstance().addData(message);
								// For a received message (send_recv 1) still unread (read 0),
								// updateLastReaded receives the conversation address and the
								// message guid.
								if (message != null && message.getSend_recv() == 1 && message.getRead() == 0) {
									ConversationManager.getInstance().updateLastReaded(message.getAddress(), message.getGuid());
								}
							}
						});
					}

					@Override
					public void onReceivedToPullMessages(CMMessage cmMessage, int count) {
						MyLogger.getLogger().d(TAG + "receive to pull messages");
					}

					@Override
					public void onReceivedGroupChatMessage(final CMMessage cmMessage) {
						MyLogger.getLogger().d(
								TAG + "receive group chat message and id is: " + cmMessage.getGuid()
										+ ",messaage send or recv:" + cmMessage.getSendOrRecv()
										+ cmMessage.getMessageBody().getContent() + ",服务器时间："
										+ new Date(cmMessage.getTime())
										+ ",本地时间：" + new Date(System.currentTimeMillis()));
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								com.evrerel.ercs.app.db.bean.Message localMessage = MessageDaoHelper.getInstance().getDataByPacketId(cmMessage.getPacketId());
								if (localMessage != null) {
									MyLogger.getLogger().d(TAG + "localMessage already exist ,ignore it,packetId:" + cmMessage.getPacketId());
									return;
								}
								com.evrerel.ercs.app.db.bean.Message message = MessageManager.getInstance().getMessageReceiver().onReceivedGroupMessage(cmMessage);
								MessageDaoHelper.getInstance().addData(message);
								// Same rule as for one-to-one chat, keyed by the group id.
								if (message.getSend_recv() == 1 && message.getRead() == 0) {
									ConversationManager.getInstance().updateLastReaded(cmMessage.getGroupInfo().getGroupId(), message
											.getGuid());
								}
							}
						});

					}

					// Group events are turned by MessageReceiver into a notice message that is
					// stored in the background.
					@Override
					public void onReceivedCreateGroupMessage(final CMMessage cmMessage,
															 final CMGroup cmGroup) {
						MyLogger.getLogger().d(TAG + "receive create group message");
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								MessageDaoHelper.getInstance().addData(
										MessageManager.getInstance().getMessageReceiver()
												.onReceivedCreateGroupMessage(cmMessage, cmGroup));
							}
						});
					}

					@Override
					public void onReceivedExitGroupMessage(final CMMessage cmMessage,
														   final String groupId) {
						MyLogger.getLogger().d(TAG + "receive exit group message，packetid:" + cmMessage.getPacketId());
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								// Leaving a group can produce several messages, so they are stored
								// with addList.
								MessageDaoHelper.getInstance().addList(
										MessageManager.getInstance().getMessageReceiver()
												.onReceivedExitGroupMessage(cmMessage, groupId));
							}
						});
					}

					@Override
					public void onReceivedSetGroupNameMessage(final CMMessage cmMessage,
															  final String groupId,
															  final String newName) {
						MyLogger.getLogger().d(TAG + "receive set group name message");
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								MessageDaoHelper.getInstance().addData(
										MessageManager.getInstance().getMessageReceiver()
												.onReceivedSetGroupNameMessage(cmMessage, groupId,
														newName));
							}
						});

					}

					@Override
					public void onReceivedAddMembersMessage(final CMMessage cmMessage,
															final String groupId,
															final List<CMMember> addedCMMembers) {
						MyLogger.getLogger().d(TAG + "receive add members message");
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								MessageDaoHelper.getInstance().addData(
										MessageManager.getInstance().getMessageReceiver()
												.onReceivedAddMembersMessage(cmMessage, groupId,
														addedCMMembers));
							}
						});
					}

					@Override
					public void onReceivedSystemMessage(final SystemMessage systemMessage) {
						MyLogger.getLogger().d(TAG + "receive system message");
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								MessageManager.getInstance().getMessageReceiver()
										.onReceivedSystemMessage(systemMessage);
							}
						});
					}

					@Override
					public void onReceivedAckMessage(final AckMessage ackMessage) {
						MyLogger.getLogger().d(TAG + "reveive ack message");
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								MessageManager.getInstance().getMessageReceiver()
										.onReceivedAckMessage(ackMessage);
							}
						});

					}

					@Override
					public void onReceivedOwnerChangedMessage(final CMMessage cmMessage,
															  final String groupId,
															  final CMMember cmMember) {
						MyLogger.getLogger().d(TAG + "reveive Owner Changed message");
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								MessageDaoHelper.getInstance().addData(
										MessageManager.getInstance().getMessageReceiver()
												.onReceivedOwnerChangedMessage(cmMessage, groupId,
														cmMember));
							}
						});
					}

					@Override
					public void onReceivedInvitationMessage(CMMessage cmMessage) {

					}

					@Override
					public void onReceivedMemberNickChangedMessage(CMMessage cmMessage,
																   String oldMemberId,
																   String newMemberId) {

					}

					@Override
					public void onReceivedGroupDestoryedMessage(CMMessage cmMessage) {

					}

					@Override
					public void onReceivedKickMemberMessage(final CMMessage cmMessage,
															final String groupId,
															final List<CMMember> kickedMembers) {
						MyLogger.getLogger().d(TAG + "reveive kick member message");
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								MessageDaoHelper.getInstance().addData(
										MessageManager.getInstance().getMessageReceiver()
												.onReceivedKickMemberMessage(cmMessage, groupId,
														kickedMembers));
							}
						});
					}

					// A remote deletion hides a visible conversation, clears its unread count and
					// top flag, and cancels its notification. The notification id is the
					// conversation id plus 105, so conversation 7 uses 112. Already hidden
					// conversations are left alone.
					@Override
					public void onReceivedConversationDeleted(String address) {
						MyLogger.getLogger().d(TAG + "onReceived ConversationDeleted ,address:" + address);
						final Conversation conversation = ConversationDaoHelper.getInstance()
								.getConversationByAddress(address, false);
						if (conversation != null && conversation.getHide() == 0) {
							MsgUtils.removeConvertionId(conversation.getRecipient_address());
							NotificationManager notificationManager = (NotificationManager)
									RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(conversation.getId().intValue() + 105);
							conversation.setHide(1);
							conversation.setUnread_count(0);
							conversation.setTop(0);
							ConversationDaoHelper.getInstance().updateData(conversation);
						}
					}

					// Read on another device: when unread messages remain or the conversation is
					// hidden, its notification is cancelled, unread is set to 0 and it is shown
					// again.
					@Override
					public void onReceivedConversationReaded(String address) {
						MyLogger.getLogger().d(TAG + "onReceived ConversationReaded ,address:" + address);
						Conversation conversation = ConversationDaoHelper.getInstance()
								.getConversationByAddress(address, false);
						if (conversation != null && (conversation.getUnread_count() > 0 || 1 == conversation.getHide())) {
							NotificationManager notificationManager = (NotificationManager)
									RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(conversation.getId().intValue() + 105);
							conversation.setUnread_count(0);
							conversation.setHide(0);
							ConversationDaoHelper.getInstance().updateData(conversation);
						}
					}

					/** 点录通话记录的状态*/
					@Override
					public void onReceivedSMS2Message(String packetId) {
						// Updates a stored call record by packet id. Content type 12 gets "短信发送"
						// as its middle url, and any other type becomes 16. Then the mask logic
						// below runs.
						MyLogger.getLogger().d(TAG + "reveive SMS2Message ,packetId:" + packetId);
						final String tempId = packetId;
						RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
							@Override
							public void run() {
								com.evrerel.ercs.app.db.bean.Message message = MessageDaoHelper.getInstance().getDataByPacketId(tempId);
								if(message.getContent_type() == 12) {
									message.setMiddle_url("短信发送");
								} else {
									message.setContent_type(16);
								}
								MessageDaoHelper.getInstance().updateData(message);

								//加入一对一加好友遮罩
								String id = RCSApp.getInstance().getPreferences().getString("SHOW_MASK_AT_CONVERSATION", "");
								MyLogger.getLogger().i("mask id: " + id);
								// Unless the preference holds "-1", the mask event is posted and
								// this conversation id is stored.
								if (!id.equals("-1")) {
									EventBus.getDefault().post(new ShowMaskEvent(message.getConversation_id()));
									RCSApp.getInstance().getPreferences().edit().putString("SHOW_MASK_AT_CONVERSATION", message.getConversation_id()).commit();
								}
							}
						});
					}
				}
		);

	}

	/**
	 * End state written into a saved call record; value is its numeric code.
	 */
	public enum CallEndState {
		CALL_TALKING(0), //接通，通话中
		CALL_CANNELED(1),//取消通话（拨出途中）
		CALL_REFUS(2),//拒绝通话
		CALL_FAILED(3),//拨打失败
		CALL_REFUSED(4),//通话失败（占线）
		CALL_MISS(5);//未接听

		public final int value;

		CallEndState(int value) {
			this.value = value;
		}
	}

	/**
	 * Set by the call callbacks as a call progresses and read when the record is saved. It is null
	 * until the first call event.
	 */
	private CallEndState callEndState;

	/**
	 * Hands the current call identity to the float view manager; after a reset these are the
	 * cleared values.
	 */
	private void updateTalkingNum() {
		FloatViewManager.getInstance().setTalkingNum(callNumber);
		FloatViewManager.getInstance().setTalkingName(callFloatName);
		FloatViewManager.getInstance().setTalkingType(callType);
	}

	//获取已读状态  接通|| 向外拨打
	private boolean getCallReadState() {
		// A record counts as read when the call was outgoing, answered, or ended by forced
		// teardown. An incoming call that was never answered and not torn down gives false and
		// stays unread as a missed call.
		return  false == callIncoming || isGetThrough || isHangupSelf;
	}
}
