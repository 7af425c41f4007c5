/*
 * Keeps the single call state for the app and fans it out to listeners. A DetailHolder holds the
 * current number, caller flag, state and elapsed seconds. changeState, changeNumber, the
 * one-second timer handler and tryHangupByOthers all report through
 * notifyPhoneStateChangedCallBack, which dispatches to every registered listener by message type.
 * _stateRecords holds the states passed through since the last NORMAL state. Hanging up stops the
 * timer, records HANGUP and then asks the VoIP SDK to end the call.
 */
package com.evrerel.ercs.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.DbConstants.ConversationDbContants;
import com.evrerel.ercs.app.db.DbConstants.MessageDbContants;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.mobile.voip.sdk.api.VoIPManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import org.jivesoftware.smack.packet.Packet;

public class RCSPhoneManager {
	private VoIPManager voIpManager = VoIPManager.getInstance();
	/**
	 * Created eagerly when the class loads, and reached only through getInstance.
	 */
	private static RCSPhoneManager _instance = new RCSPhoneManager();

	/**
	 * Listeners are keyed weakly by Context, one per context. Registering again under the same
	 * context replaces the earlier listener.
	 */
	private WeakHashMap<Context ,PhoneStateChangedCallback> _callbacks = new WeakHashMap<Context, PhoneStateChangedCallback>();
	private PhoneViewHolder viewHolder = null;

	private RCSPhoneManager(){

	}

	public static RCSPhoneManager getInstance(){
		return _instance;
	}

	/**
	 * The type codes for notifyPhoneStateChangedCallBack. NOTIFY_TALKING_TIME also serves as the
	 * timer handler's message what.
	 */
	private static final int NOTIFY_TALKING_TIME = 0;
	private static final int NOTIFY_STATE_CHANGE = 1;
	private static final int NOTIFY_NUMBER_CHANGE = 2;
	private static final int NOTIFY_NO_NET = 3;
	/**
	 * States entered since the last NORMAL state, in order, with duplicates allowed. isHasState
	 * reads this list.
	 */
	private final List<PhoneState> _stateRecords = new ArrayList<RCSPhoneManager.PhoneState>();
	private final DetailHolder phoneDetail = new DetailHolder();

	public void init(){
		voIpManager.init(RCSApp.getInstance(), com.evrerel.ercs.BuildConfig.KEY_CMCC);
	}

	public void addListener(Context context, PhoneStateChangedCallback callback){
		synchronized (this){
			_callbacks.put(context, callback);
		}
	}
	public void removeListener(Context context){
		synchronized (this){
			_callbacks.remove(context);
		}
	}
	private void registerHolder(){
		// Creating the holder also registers it as a listener, under the application context.
		viewHolder = new PhoneViewHolder();
	}

	public void updateFloatView(boolean show){
		if(viewHolder != null)
			viewHolder.updateFloatView( show && phoneDetail.state != PhoneState.NORMAL);
	}

	public boolean isMute = false;

	public void hangUpCall(){
		// The pending tick is removed first so the timer stops. Listeners then see HANGUP before
		// the SDK is told to end the call.
		mHandler.removeMessages(NOTIFY_TALKING_TIME);
		changeState(PhoneState.HANGUP);
		voIpManager.hangUpCall(0);
	}
	/**
	 * Returns null when the address is empty or no conversation can be obtained. Otherwise the
	 * VoIP record message is stored through MessageDaoHelper and returned.
	 */
	public com.evrerel.ercs.app.db.bean.Message saveTextMessageAndReadyToSend(boolean isSend , boolean isReaded,String address, String content){
		com.evrerel.ercs.app.db.bean.Message msg = null;

		if(!TextUtils.isEmpty(address)){

			Conversation conver = MsgUtils.createConvertionIfNoExits(address,
					ConversationDbContants.TYPE_RCS);

			if (conver != null) {

				msg = new com.evrerel.ercs.app.db.bean.Message();
				msg.setTime(new Date());
				msg.setSend_recv(isSend ? MessageDbContants.MSG_SEND : MessageDbContants.MSG_RECV);

				msg.setRead(isReaded ? MessageDbContants.READED : MessageDbContants.UNREAD);
				msg.setStatus(MessageDbContants.STATUS_SENT);
				msg.setJimaoId(0L);
				msg.setContent_type(MessageDbContants.TYPE_VOIP);
				msg.setAddress(address);
				msg.setConversation_id(conver.getId() + "");

				// The title is set to "1" only for unread messages.
				if(!isReaded){
					msg.setTitle("1");
				}
				msg.setContent(content);
				msg.setPacket_id(Packet.nextID());
				msg.setTask(MessageDbContants.NOT_TASK);

				MessageDaoHelper.getInstance().addData(msg);

			}
		}

		return msg;
	}

	/**
	 * Starts as UNLOGIN. isLogin is true only for LOGINED.
	 */
	private LoginState _loginState = LoginState.UNLOGIN;

	public enum LoginState {
		UNLOGIN,
		LOGINING,
		LOGINED
	}

	public boolean isLogin(){
		return _loginState == LoginState.LOGINED;
	}



	public boolean isHasState(PhoneState state){
		// True if the state has been entered since the last return to NORMAL.
		return _stateRecords.contains(state);
	}

	private void changeState(PhoneState state){
		// Setting the same state again does nothing. Listeners are notified before _stateRecords
		// changes, so isHasState inside a callback does not yet see the new state.
		if(state != phoneDetail.state){
			PhoneState old = phoneDetail.state;
			phoneDetail.state = state;
			notifyPhoneStateChangedCallBack(NOTIFY_STATE_CHANGE, old);
			if(state == PhoneState.NORMAL){
				_stateRecords.clear();
			}else{
				_stateRecords.add(state);
			}
		}
	}



	private void changeNumber(String number, boolean isCaller){
		synchronized(this){
			// Number and caller flag are written together under the manager lock. The notification
			// is sent afterwards.
			phoneDetail.number = number;
			phoneDetail.isCaller = isCaller;
		}
		notifyPhoneStateChangedCallBack(NOTIFY_NUMBER_CHANGE, number);
	}


	public DetailHolder getDetail(){
		// Returns the live shared object, not a copy. Callers see, and can change, the current
		// values.
		return phoneDetail;
	}

	public void onNetChanged(){
		boolean networkState = NetUtil.getNetworkState(RCSApp.getInstance());
		if(!networkState){
			// When the network is lost, a toast is shown only if a call was in progress and
			// listeners were told.
			boolean ret = tryHangupByOthers();
			if(ret){
				Toast.makeText(RCSApp.getInstance(), "连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public boolean tryHangupByOthers(){

		boolean ret = false;
		// Listeners are told only for CALLING, TALKING or CALL_COMMING. The state itself is not
		// changed here.
		if(phoneDetail.state ==	PhoneState.CALLING ||phoneDetail.state == PhoneState.TALKING || phoneDetail.state == PhoneState.CALL_COMMING) {
			notifyPhoneStateChangedCallBack(NOTIFY_NO_NET, null);
			ret = true;
		}
		return ret;
	}


	public static enum PhoneState{
		NORMAL,
		CALLING,
		CALL_COMMING,
		HANGUP_BY_OPPOSITE,
		HANGUP,
		TALKING,
		TIMEOUT,

		ERROR
	}

	public class DetailHolder{
		public String number = null;
		public boolean isCaller = true;
		public PhoneState state = PhoneState.NORMAL;
		public int time = 0;

		/**
		 * Under one minute gives "00:ss", under an hour gives "mm:ss", otherwise "hh:mm:ss". For
		 * example, 75 gives "01:15" and 3725 gives "01:02:05" (hh 1, mm 2, ss 3725 - 3600 - 120 =
		 * 5).
		 */
		public String getTimeString(){
			String timeStr = null;

			if(time <= 0){
				timeStr = "00:00";
			}else{
				int hh = 0;
				int mm = 0;
				int ss = 0;
				if(time < 60){
					ss = time;
					timeStr = "00:" + unitFormat(ss);
				} else{
					mm = time / 60;
					if(mm < 60){
						ss = time % 60;
						timeStr = unitFormat(mm) + ":" + unitFormat(ss);
					}else{
						hh = mm / 60;

						// At 100 hours or more (time of 360000 seconds or above), the text is
						// clamped to "99:59:59".
						if(hh>99)
						{
							timeStr = "99:59:59";
						}else{
							mm = mm % 60;

							ss = time - hh * 3600 - mm * 60;
							timeStr = unitFormat(hh) + ":" + unitFormat(mm) + ":"+ unitFormat(ss);
						}
					}
				}
			}

			return timeStr;
		}


		/**
		 * Pads 0 to 9 to two digits. Other values are printed as they are, for example 5 gives
		 * "05" and 123 gives "123".
		 */
		private String unitFormat(int i){
			String retStr = null;
			if(i >= 0 && i < 10){
				retStr = "0" + Integer.toString(i);
			}else{
				retStr = "" + i;
			}
			return retStr;
		}
	}


	public interface PhoneStateChangedCallback{
		void onStateChanged(PhoneState newState, PhoneState oldState);
		void onTalking(int time);

		void onNumberChanged(String number);

		void onNoNetWhenCalling();
	}

	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Each message adds one second to the elapsed time and reports it to the listeners.
			synchronized(this){
				phoneDetail.time ++;
				notifyPhoneStateChangedCallBack(NOTIFY_TALKING_TIME, null);
			}



			// The timer reschedules only while talking, removing any duplicate first so at most
			// one tick is pending. Leaving TALKING lets the timer run down after the current tick.
			if(phoneDetail.state == PhoneState.TALKING){
				mHandler.removeMessages(NOTIFY_TALKING_TIME);
				mHandler.sendEmptyMessageDelayed(NOTIFY_TALKING_TIME, 1000);
			}
		}

	};

	private void notifyPhoneStateChangedCallBack(int type , Object notifyObj){

		// Dispatch runs under the manager lock, so listeners are called while it is held and must
		// not block on it from another thread.
		synchronized(this){

			if(_callbacks != null){

				for (Context key : _callbacks.keySet()) {
					PhoneStateChangedCallback callBack = _callbacks.get(key);
					if(callBack != null){

						if(type == NOTIFY_TALKING_TIME)
							callBack.onTalking(phoneDetail.time);
						else if(type == NOTIFY_STATE_CHANGE)
							callBack.onStateChanged(phoneDetail.state, (PhoneState)notifyObj);
						else if(type == NOTIFY_NUMBER_CHANGE)
							callBack.onNumberChanged((String)notifyObj);
						else if(type == NOTIFY_NO_NET)
							callBack.onNoNetWhenCalling();
					}

				}
			}
		}

	}
}
