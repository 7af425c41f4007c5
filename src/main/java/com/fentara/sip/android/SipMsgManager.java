/*
 * Parses event strings handed up through a static entry point and fans them out to a single
 * SipCallBack and a shared list of VoIpEventCallBack listeners. Close events also reach
 * conference-end listeners, kick-outs also reach ConferenceEventManager, and any other message is
 * reported as a mute or an update and then queued while no token is set.
 */
package com.fentara.sip.android;

import android.text.TextUtils;

import com.mobile.voip.sdk.api.utils.ConferenceEventManager;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIpEventCallBack;
import com.mobile.voip.sdk.config.VoIpConfig;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipMsgManager
{
	private SipCallBack mSipCallBack; 
	private static volatile SipMsgManager instance;
	protected static final Collection<VoIpEventCallBack> eventCallBacks = new CopyOnWriteArrayList<VoIpEventCallBack>();

	private final static MyLogger sLogger = MyLogger.getLogger("SipMsgManager");

	public void setSipCallBack(SipCallBack sipCallBack){
		this.mSipCallBack = sipCallBack;
	}

	public static SipMsgManager getInstance() {
		if (instance == null) {
			synchronized (SipMsgManager.class) {
				if (instance == null) {
					instance = new SipMsgManager();
				}
			}
		}
		return instance;
	}

	private SipMsgManager() {

	}

	/**
	 * Ignores null and already registered callbacks, and keeps at most one conference-end
	 * listener: registering a new one first removes any existing ones, which the copy-on-write
	 * list allows during the loop.
	 */
	public void addEventCallBack(VoIpEventCallBack callBack) {
		if (callBack == null || eventCallBacks.contains(callBack)) {
			return;
		}

		for (VoIpEventCallBack existing : eventCallBacks) {
			if (callBack instanceof VoIP.OnConferenceEndListener && existing instanceof VoIP.OnConferenceEndListener) {
				eventCallBacks.remove(existing);
			}
		}

		eventCallBacks.add(callBack);
	}

    public static void onEventSendCallback(String josnStr)
    {
    	SipMsgManager.getInstance().onEventCallback(josnStr);
    }

	public void onEventCallback(String josnStr)
	{
		sLogger.w("onEventCallback,msg:" + josnStr);

		if(TextUtils.isEmpty(josnStr)){
			return;
		}

		if(josnStr.contains("meetclose")){

			// The text after the first "&accessCode=" up to any second one becomes the access
			// code, so "event=meetclose&accessCode=8812" yields "8812"; the marker must be
			// present.
			String[] parts = josnStr.split("&accessCode=");
			 String accessCode = parts[1];
			sLogger.w("onEnd:"+accessCode);
			 
			 if(mSipCallBack!=null){
				 mSipCallBack.onConferenceClosed(accessCode);
			 }
			 
			//会议关闭
			 for (VoIpEventCallBack callback : eventCallBacks) {
					if (callback == null) {
						continue;
					}
					
					if (callback instanceof VoIP.OnConferenceEndListener) {
						((VoIP.OnConferenceEndListener) callback).onEnd(accessCode);
					}
				}
         return;
		}

		if(josnStr.contains("event=kickout")){
			String[] parts = josnStr.split("&accessCode=");
			String accessCode = parts[1];
			sLogger.w("onkickout:"+accessCode);
			
			// The number lies between "tel=" and "&confid=", and every occurrence of
			// VoIpConfig.appkey is removed from it before it is passed on.
			String kickTel = josnStr.substring((josnStr.indexOf("tel=") + 4), josnStr.indexOf("&confid="));
			if(mSipCallBack!=null){
				mSipCallBack.onConferenceKicked(accessCode, kickTel.replace(VoIpConfig.appkey, "" ));
			}
			ConferenceEventManager.getInstance().onKickedOut(accessCode, kickTel.replace(VoIpConfig.appkey, ""));
			return;
		}

		if(mSipCallBack!=null){

			String[] parts = josnStr.split("&accessCode=");
            String accessCode = parts[1];

			if(josnStr.contains("mute")){
				// Index 5 holds the flag in a message starting "mute=1", which gives muted true;
				// any character other than '1' gives false.
				char temp = josnStr.charAt(5);
				boolean isMuted = '1'==temp?true:false;
				mSipCallBack.onConferenceMuted(accessCode, isMuted);
			}else {
				mSipCallBack.onConferenceUpdated(accessCode);
			}
		}

		// Only mute and update messages reach this check, and they are queued even when no
		// SipCallBack is set.
		String token = VoIpConfig.getToken();
		if(TextUtils.isEmpty(token)) {
			ConferenceEventManager.getInstance().addToTaskQueue(josnStr);
		}

	}
    
	/**
	 * The next getInstance builds a fresh instance with no SipCallBack set.
	 */
	public void destroy() {
		sLogger.d("destroy");
        this.clearEventCallBack();
		instance = null;
	}

	private void clearEventCallBack() {
        if (eventCallBacks != null) {
        	eventCallBacks.clear();
        }
	}

	public void removeEventCallBack(VoIpEventCallBack callBack) {
		eventCallBacks.remove(callBack);  
	}	
}
