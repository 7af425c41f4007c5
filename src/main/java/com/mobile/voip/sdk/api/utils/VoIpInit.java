/*
 * Polls the native SIP call state of channel 0 on a daemon thread every 100 ms and, on each
 * change, routes the new state through onCallStateChanged. That method drives media engine setup,
 * hangups and audio/video switching, then passes the state to the registered VoIpCallStateCallBack
 * observers through notifyObservers. Some media-engine work is posted as messages to a main-looper
 * Handler, so it runs on the main thread after the poll step returns. The incoming-call listener,
 * the observer list and the register schedule are shared state. stopCheckVoIpStatus halts polling
 * and drops all observers, and startThread restarts polling.
 */
package com.mobile.voip.sdk.api.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIpCallStateCallBack;
import com.mobile.voip.sdk.callback.VoIpInComingCallListener;
import com.mobile.voip.sdk.config.VoIpConfig;
import com.mobile.voip.sdk.constants.VoIpConstant;
import com.mobile.voip.sdk.mediaengine.MediaEngine;
import com.mobile.voip.sdk.model.AccountSave;
import com.fentara.sip.android.SipJni;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoIpInit {
	private static final MyLogger sLogger = MyLogger.getLogger("VoIpInit");
	
	/**
	 * Message codes handled by mHandler on the main thread; arg1 carries the channel where one is
	 * needed.
	 */
	private static final int MEDIAENGINE_START_WITH_VIDEO = 100;
	private static final int INIT_AUDIO_ONLY = 101;
	private static final int INIT_AUDIO_AND_VIDEO = 102;
	private static final int CAMERA_START_PREVIEW = 103;
	private static final int ACTION_HANGUP = 104;
	private static final int SWITCH_RESULT = 105;
	/**
	 * Compared against the media type from SipJni.GetCallMediaType, which case 17 passes on
	 * unchanged as arg2 of SWITCH_RESULT: 0 means audio next, 1 means video next.
	 */
	public static final int CALL_SWITCH_FOLLOWING_STATE_AUDIO = 0;
	public static final int CALL_SWITCH_FOLLOWING_STATE_VIDEO = 1;
	
	public static final int CHANNEL_ONE = 0;
	public static final int CHANNEL_TWO = 1;
	
	private VoIpInComingCallListener mInComingCallListener = null;
	private RegisterSchdule mRegisterSchduleThread = null;
	/**
	 * A copy-on-write list lets the polling thread iterate in notifyObservers while other threads
	 * add or remove callbacks, without a ConcurrentModificationException.
	 */
	private List<VoIpCallStateCallBack> mCallBackList = new CopyOnWriteArrayList<VoIpCallStateCallBack>();
	
	/**
	 * Volatile so the polling loop sees a stop request or a replaced thread; the loop runs only
	 * while mStop is false and it is still the thread stored here.
	 */
	private volatile Thread mDaemonThread = null;
	private volatile boolean mStop = false;
	
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MEDIAENGINE_START_WITH_VIDEO:
					MediaEngineManager.getInstance().startMediaEngine(false, true, msg.arg1);
					break;
				case INIT_AUDIO_ONLY:
					MediaEngineManager.getInstance().initMediaEngine(true, false);
					break;
				case INIT_AUDIO_AND_VIDEO:
					MediaEngineManager.getInstance().initMediaEngine(false, false);
					break;
				case CAMERA_START_PREVIEW:
					MediaEngineManager.getInstance().startCamera();
					break;
				case ACTION_HANGUP :
					VoIPManager.getInstance().hangUpCall(msg.arg1);
					break;
				// An audio result switches only if video is currently sent or received. A video
				// result from an audio 1V1 call relabels the call as video 1V1 and restarts the
				// engine on arg1's channel; any other call type calls switchToVideo.
				case SWITCH_RESULT:
					int callerNextCallType = msg.arg2;
					sLogger.w("SWITCH_RESULT callerNextCallType:" + callerNextCallType);
					MediaEngine mediaEngine = MediaEngineManager.getEngine();
					
					if (callerNextCallType == CALL_SWITCH_FOLLOWING_STATE_AUDIO 
							&& (mediaEngine.isSendVideo() || mediaEngine.isReceiveVideo())) {				
						mediaEngine.switchToAudio();
					} else if (callerNextCallType == CALL_SWITCH_FOLLOWING_STATE_VIDEO) {
						int currentType = MediaEngineManager.getInstance().getCurrentCallType().nativeInt;
						sLogger.w("SWITCH_RESULT currentType:" + currentType);
						if (currentType == VoIP.CallType.TYPE_AUDIO_1V1.nativeInt) {
							MediaEngineManager.getInstance().setCurrentCallType(VoIP.CallType.TYPE_VIDEO_1V1, false);
							MediaEngineManager.getInstance().startMediaEngine(false, false, msg.arg1);
						} else {
							mediaEngine.switchToVideo();
						}
					}
					break;
			}
		};
	};

	/**
	 * While this is null, state 2 falls through to notifyObservers, which has no case for 2, so
	 * incoming calls go unreported.
	 */
	public void setVoIpReceiveCallCallBack(VoIpInComingCallListener mCallBack) {
		mInComingCallListener = mCallBack;
	}

	/**
	 * Nulls are ignored, but duplicates are kept, so a callback added twice is notified twice
	 * until removed twice.
	 */
	public void addVoIpCallStateCallBack(VoIpCallStateCallBack mCallBack) {
		if (mCallBack != null) {
			mCallBackList.add(mCallBack);
		}
	}

	public void removeCallStateListener(VoIpCallStateCallBack mCallBack) {
		if (mCallBack != null) {
			mCallBackList.remove(mCallBack);
		}
	}

	/**
	 * 作用：获取来电号码
	 */
	private String getIncomingNumber(int ch) {
		return SipJni.GetCallerDisplayName(ch);
	}
	
	private int getCallerPhoneStatus(int ch) {
		return SipJni.CallReasonGet(ch);
	}
	
	private void handleInComingCall(int ch) {
		String incomingNumber = getIncomingNumber(ch);
		// replace removes every occurrence of the appkey, not only the trailing one that the check
		// looks for.
		if (!TextUtils.isEmpty(incomingNumber) && incomingNumber.endsWith(VoIpConfig.appkey)) {
			incomingNumber = incomingNumber.replace(VoIpConfig.appkey, "");
		}
		
		VoIP.CallType mCallType = getIncomingCallType(incomingNumber,  ch);
		
		MediaEngineManager.getInstance().setCurrentCallType(mCallType, false);
		
		sLogger.e(AccountSave.account + "收到来电:" + incomingNumber + ", 类型" + mCallType + ", channel is :" + ch);
		// Called without a null check; the only caller, case 2, checks the listener first.
		mInComingCallListener.onInComingCall(incomingNumber, mCallType, ch);
	}
	
	private void handleCallProceeding() {
	}
	
	/**
	 * Only outgoing video calls prepare video while ringing; both messages are queued in order, so
	 * the camera preview starts after the audio-and-video init.
	 */
	private void handleCallAlerting() {
		boolean video = MediaEngineManager.getInstance().isVideoOutGoing();
		if (video) {
			mHandler.sendEmptyMessage(INIT_AUDIO_AND_VIDEO);
			mHandler.sendEmptyMessage(CAMERA_START_PREVIEW);
		}
	}
	
	private void handleCallAnswered(int channel) {
		// The talking channel is recorded before the media engine starts on it.
		MediaEngineManager.getInstance().setCurrentTalkingChannel(channel);
		VoIP.CallType mCallType = MediaEngineManager.getInstance().getCurrentCallType();
		sLogger.w("mCallType:" + mCallType);
		// Audio calls init and start the engine directly on the polling thread and stop an
		// already-initialised video engine.
		if (mCallType == VoIP.CallType.TYPE_AUDIO_1V1 || mCallType == VoIP.CallType.TYPE_AUDIO_CONFERENCE) {
			// just audio type
			MediaEngineManager.getInstance().initMediaEngine(true, false);
			MediaEngineManager.getInstance().startMediaEngine(true, true, channel);
			
			if (MediaEngineManager.getEngine().isVideoInited()) {
				MediaEngineManager.getEngine().stopVie();
			}
			
		} else {
			// Outgoing video calls were initialised at alerting, so only incoming video calls
			// queue the init here, ahead of the start message.
			if (!MediaEngineManager.getInstance().isVideoOutGoing()) {
				sLogger.w("check video, is incoming :" + mCallType);
				mHandler.sendEmptyMessage(INIT_AUDIO_AND_VIDEO);
			} 
			Message msg = mHandler.obtainMessage(MEDIAENGINE_START_WITH_VIDEO);
			msg.arg1 = channel;
			msg.sendToTarget();
		}
		
		// A mute requested before answering is applied only after media start has been started or
		// queued.
		if (MediaEngineManager.getInstance().getSetMuteStatusBeforeAnswered()) {
			VoIPManager.getInstance().setInputMute(true);
		}
	}
	
	private void receiveServerAlarmVoice(int channel) {
		MediaEngine mMediaEngine = MediaEngineManager.getEngine();
		// Clearing both video flags makes the engine start audio only, so the prompt tone is
		// played as voice.
		mMediaEngine.setReceiveVideo(false);
		mMediaEngine.setSendVideo(false);
		MediaEngineManager.getInstance().initMediaEngine(true, false);
		MediaEngineManager.getInstance().startMediaEngine(true, true, channel);
		
		sLogger.d("linphone start voice end");
	}
		
	private void onCallStateChanged(int currentState, int lastCallState, int channel) {
		
		// resultStatus holds the failure reason in state 4 and the media type in state 17,
		// otherwise 0; needAhead marks that case 17 already notified observers.
		int resultStatus = 0;
		boolean needAhead = false;
		switch (currentState) {
		case 0:
			MediaEngine engine = MediaEngineManager.getCurrentEngine();
			// While either engine still runs, state 0 is dropped with no observer call, and the
			// poll loop still records it as the last state, so it is not delivered again until the
			// state changes.
			if (engine == null || (!engine.vieRunning_ && !engine.voeRunning_)) {
				break;
			}
			
			sLogger.w("CALL_STATE_RELEASED however engine is stiile running,ignore the state 0");
			return;
		case 1:
			sLogger.w("CALL_STATE_PROCEEDING,当前手机拨打电话中");
			handleCallProceeding();
			break;
		case 2:
			if (mInComingCallListener != null) {
				handleInComingCall(channel);
				// Returning skips notifyObservers; the listener alone handles the incoming call.
				return;
			}
			break;
		case 3:
			sLogger.w("CALL_STATE_ANSWERED,当前手机通话中");
			handleCallAnswered(channel);
			break;
		case 4:
			// An incoming call that drops to pending is hung up at once, with no observer call.
			// Any other pending state fetches the reason and queues a hangup, and observers get
			// onMakeCallFailed only if the reason is nonzero.
			if (lastCallState == 2) {
				sLogger.d("来电中，but then currentState become pending，后台挂断");
				VoIPManager.getInstance().hangUpCall(channel);
				return;
			} else {
				resultStatus = getCallerPhoneStatus(channel);
				sLogger.d("非来电中，then currentState is pending ,挂断");
				
				Message msg = mHandler.obtainMessage(ACTION_HANGUP);
				msg.arg1 = channel;
				msg.sendToTarget();
			}
			break;
		case 5:
			sLogger.w("CALL_STATE_ALERTING,当前手机振铃中");
			
			//开始视频显示
			handleCallAlerting();
			break;
		case 12:
			sLogger.d("呼叫提示音， receiveServerAlarmVoice");
			receiveServerAlarmVoice(channel);
			break;
		case 15:
			int callerNextCallType = SipJni.GetCallMediaType(channel);
			sLogger.w("15 ，MEDIAUPDATE, CALL_REBUILD 音频(0)或者视频(1) , callerNextCallType:" + callerNextCallType);
			// A request to keep video while video is already received, or any request for audio,
			// is accepted here and returned without observers. A video request while no video is
			// received, or any other media type, reaches observers as onReceiveCallSwitch.
			if (callerNextCallType == 1) {
				if (MediaEngineManager.getEngine().isReceiveVideo()) {
					SipJni.AcceptOrNot(0, channel);
					
					sLogger.w("对方网络中断后重新连接成功，下一个是视频，当前在视频通话中，不用走下面的观察者模式");
					return;
				}
			} else if (callerNextCallType == 0){
				SipJni.AcceptOrNot(0, channel);
				sLogger.w("对方网络中断后重新连接成功，或者接收对方的切换至音频请求 SipJni.AcceptOrNot");
				
				return;
			}
			break;
		case 16:
			// State 16 is dropped with no handling and no observer call.
			return;
		case 17:
			//音频(0)或者视频(1) _ RESULT
			needAhead = true;
			callerNextCallType = SipJni.GetCallMediaType(channel);
			sLogger.w("17, MEDIAUPDATE_OK, RESULT，音频(0)或者视频(1)。 callerNextCallType：" + callerNextCallType);
			
			resultStatus = callerNextCallType;
			
			//先通知给观察者处理，在内部再发送SWITCH_RESULT消息处理切换
			notifyObservers(currentState, resultStatus, channel);
			
			// Video already received means nothing to switch, so no SWITCH_RESULT is posted.
			if (callerNextCallType == 1 && MediaEngineManager.getEngine().isReceiveVideo()) {
				sLogger.w("isReceiveVideo,  MEDIAUPDATE_OK, return ");
				return;
			
			} else if (callerNextCallType == 1) {
				int currentType = MediaEngineManager.getInstance().getCurrentCallType().nativeInt;
				sLogger.w("SWITCH_RESULT currentType:" + currentType);
				// An audio 1V1 call moving to video marks video as received and audio off, then
				// inits the engine here on the polling thread; SWITCH_RESULT later relabels the
				// call and starts it.
				if (currentType == VoIP.CallType.TYPE_AUDIO_1V1.nativeInt) {
					MediaEngine mediaEngine = MediaEngineManager.getEngine();
					mediaEngine.setReceiveVideo(true);
					mediaEngine.setAudio(false);
					
					MediaEngineManager.getInstance().initMediaEngine(false, true);
				}
			}
			
			//处理切换
			Message msg = mHandler.obtainMessage(SWITCH_RESULT);
			msg.arg1 = channel;
			msg.arg2 = callerNextCallType;
			msg.sendToTarget();
			
			break;
		default:
			break;
		
		}
		if (!needAhead) {
			notifyObservers(currentState, resultStatus, channel);
		} 
	}

	/**
	 * 作用：开启线程，监听通话状态
	 */
	public void init() {
		// Only channel 0 is polled, and lastCallState starts at 0, so an initial state 0 is never
		// reported. Each call builds a new thread, and the one it replaces exits at its next check
		// because it no longer matches mDaemonThread.
		sLogger.w("启动线程检测状态");
		mDaemonThread = new Thread(new Runnable() {
					int lastCallState = 0;

					@Override
					public void run() {
						while (!mStop && Thread.currentThread() == mDaemonThread) {
							int currentState = VoIpConstant.getCurrentCallState(0);
							if (currentState != lastCallState) {
								sLogger.w("**************current one:" + currentState + ",last one: " + lastCallState);
								
								onCallStateChanged(currentState, lastCallState, 0);
								
								lastCallState = currentState;
							}

							try {
								// An interrupt is only logged; the loop stops solely through mStop
								// or replacement.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
		mDaemonThread.setDaemon(true);
		mDaemonThread.start();
	}
	
	public void stopCheckVoIpStatus() {
		// The loop ends within about one 100 ms sleep. Observers are cleared too, so they must be
		// added again after startThread.
		mStop = true;
		mDaemonThread = null;
		if (mRegisterSchduleThread != null) mRegisterSchduleThread.stopSchdule();
		mRegisterSchduleThread = null;
		mCallBackList.clear();
	}
	
	public void startThread() {
		// mStop must be reset before init, or the new thread would exit at its first check.
		mStop = false;
		init();
	}
	
	/**
	 * 作用：通知观察者，播报通话结果
	 * 
	 * @param status
	 */
	private void notifyObservers(int status, int resultStatus, int channel) {
		// States with no case here, such as 2 and 16, reach no callback.
		sLogger.e("notifyObservers, currentstatus:" + status + ",callerStatus:" + resultStatus + " ,channel:" + channel + ",mCallBackList.size:" + mCallBackList.size());
		for (VoIpCallStateCallBack callBack : mCallBackList) {
			if (callBack != null) {
				switch (status) {
				
				case 0:	// 通道空闲
					sLogger.d("通道空闲" + status );
					callBack.onCallReleased(channel);
					break;
					
				case 1: // 主叫呼出等待
					sLogger.d("主叫呼出等待" + status);
					
					callBack.onCallProceeding(channel);
					break;
					
				case 3: // 接通电话
					sLogger.d("接通电话" + status);
					callBack.onCallAnswered(channel);
					break;
					
				case 4: // 通话失败
					sLogger.e("=======pending and callerStatu is:" + resultStatus);
					sLogger.d("通话失败" + status);
					if(resultStatus != 0) {
						callBack.onMakeCallFailed(channel, resultStatus);
					}
					break;
					
				case 5:	// 通话振铃声
					sLogger.d("通话铃声" + status);
					callBack.onCallAlerting(channel);
					break;
					
				case 12:	// 停止通话铃声
					sLogger.d("停止通话铃声" + status);
					callBack.onStopCallAlerting(channel);
					break;
					
				case 15:	// 收到视频/音频切换请求
					callBack.onReceiveCallSwitch(channel);
					break;
					
				case 17:	// 视频/音频请求结果
					callBack.onCallReBuildResult(channel, resultStatus);
					break;
				}
			}
		}
	}

	/**
	 * 作用：开启注册定时任务
	 * 
	 * @param context
	 */
	public void startRegisterSchdule(Context context) {
		// Any running schedule is stopped first, so at most one schedule is kept here.
		if (mRegisterSchduleThread != null) {
			mRegisterSchduleThread.stopSchdule();
			mRegisterSchduleThread = null;
		}
		
		mRegisterSchduleThread = new RegisterSchdule(context);
		mRegisterSchduleThread.startSchdule();
	}
	
	private VoIP.CallType getIncomingCallType(String tel, int ch) {	
		int mediaType = SipJni.GetCallMediaType(ch);
		int callType = SipJni.NormalCallOrConference(ch);
		
		// Media type counts double and the call kind is added: for example, media type 1 with kind
		// 0 gives fromInt(2), and media type 0 with kind 1 gives fromInt(1).
		return VoIP.CallType.fromInt((mediaType * 2) + callType);
	}
}
