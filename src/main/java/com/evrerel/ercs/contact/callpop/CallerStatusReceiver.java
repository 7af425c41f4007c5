/*
 * Reacts to phone call broadcasts by pausing or resuming the app's VoIP call and by starting
 * CallerDisplayService with the number and a call state. A dialled call is checked for a SIM first
 * and passed on as CALL_STATE_NEW_OUTGOING. Other broadcasts pass the state read from
 * TelephonyManager at that moment. The earlier VoIP state comes from the preference key callState.
 */
package com.evrerel.ercs.contact.callpop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.common.base.activity.FrameworkActivityManager;
import com.evrerel.ercs.common.utils.MyLogger;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.constants.VoIPConstant;

import de.greenrobot.event.EventBus;

/**
 * 电话状态监听
 */
public class CallerStatusReceiver extends BroadcastReceiver {

	// 外拨电话时传给悬浮窗服务的状态值
	public static final int CALL_STATE_NEW_OUTGOING = -1;

	private static final String EXTRA_PHONE_NUMBER = "incoming_number";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			return;
		}

		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// Outgoing call

			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = manager.getSimState();
			// 未插入sim卡
			if (TelephonyManager.SIM_STATE_ABSENT == simState) {
				Toast.makeText(context, "未插入SIM卡或SIM卡不可用", Toast.LENGTH_LONG).show();
				return;
				
			}
            pauseCallWhileInTalking();
			// The -1 state cannot clash with TelephonyManager call states, which run from 0 to 2.
			context.startService(new Intent(context, CallerDisplayService.class)
					.putExtra(CallerDisplayService.EXTAR_CALLER_PHONENUMBER,
							intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))
					.putExtra(CallerDisplayService.EXTAR_CALLER_PHONESTATE,
							CALL_STATE_NEW_OUTGOING));

		} else {

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        // The state is queried live rather than read from an extra of the broadcast.
	        int callState = tm.getCallState();
	        
	        // The VoIP call is paused or resumed here; the state and number then go to the popup
	        // service, which shows the caller while ringing and closes when idle.
	        switch (callState) {
	        //空闲（挂断）
	        case TelephonyManager.CALL_STATE_IDLE:
	            resumeCallWhileInTalking();
	            break;
	        //响铃
	        case TelephonyManager.CALL_STATE_RINGING:
	            pauseCallWhileInTalking();
	          
	            break;
	            
	            
	        default:
	            break;
	        }
			context.startService(new Intent(context, CallerDisplayService.class)
					.putExtra(CallerDisplayService.EXTAR_CALLER_PHONENUMBER,
							intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
					.putExtra(CallerDisplayService.EXTAR_CALLER_PHONESTATE, callState));
		}
		
	}

	/**
	 * 电话呼入/呼出时停止通话
	 */
    private void pauseCallWhileInTalking() {
        
        // Acts only when the stored state is one of the two listed values; any other value,
        // including the default 0, leaves the call alone.
        int oldCallState = RCSApp.getInstance().getPreferences().getInt("callState", 0);
        MyLogger.getLogger().i("pauseCallWhileInTalking: " + oldCallState);
        if (oldCallState == 3
                  || oldCallState == 17) {
              // On models whose VoIP model string contains either listed marker, the call is hung
              // up, the stored state is reset to 0 and a state-0 event is posted; elsewhere the
              // microphone and speaker are muted instead.
              if (VoIPConstant.VOIP_PHONE_MODEL.contains("M823") || VoIPConstant.VOIP_PHONE_MODEL.contains("B2015")) {
                  VoIPManager.getInstance().hangUpCall(0);
                  FrameworkActivityManager.getInstance().currentActivity().finish();
                  RCSApp.getInstance().getPreferences().edit().putInt("callState", 0).commit();
                  EventBus.getDefault().post(new BackGroundCallState(0));
              } else {
                VoIPManager.getInstance().setInputMute(true);
                VoIPManager.getInstance().setOutputMute(true);
                BackGroundCallState msg = new BackGroundCallState(8009);
                EventBus.getDefault().post(msg);
            }
        }
    }
	
	/**
	 * 恢复通话
	 */
    private void resumeCallWhileInTalking() {
        // Runs on every idle broadcast, whether or not a call was paused.
        VoIPManager.getInstance().setOutputMute(false);
        BackGroundCallState msg = new BackGroundCallState(8004);
        EventBus.getDefault().post(msg);
    }

}
