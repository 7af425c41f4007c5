/*
 * Groups the SDK's listener interfaces with two enums that map native integer codes to constants.
 * Several listeners extend other callback interfaces, so an implementer must supply both the
 * inherited methods and the ones declared here. The enums convert with fromInt and toInt, whose
 * switches repeat the numbers given to the constructors.
 */
package com.mobile.voip.sdk.callback;

import com.mobile.voip.sdk.model.Member;

import java.util.List;

public class VoIP {

	/**
	 * Adds a caller-only overload beside the inherited method that also takes the call type and
	 * call id; implementers must provide both.
	 */
	public static interface OnInComingCallListener extends
			VoIPInComingCallListener {
		void onInComingCall(String caller);
	}

	public static interface OnConferenceCallBack {
		void onSuccess(Object obj);

		void onError(int errorCode, String errorMsg);
	}

	/**
	 * Declares no-argument call events alongside the session-id versions inherited from
	 * VoIPCallStateCallBack, so both sets need bodies.
	 */
	public static interface OnCallStateListener extends VoIPCallStateCallBack {
		void onCallProceeding();

		void onCallAlerting();

		void onCallAnswered();

		void onMakeCallFailed(int reason);

		void onCallReleased();
	}

	/**
	 * Also inherits onEventCallBack from VoIPMsgCallBack.
	 */
	public static interface OnMemberUpdatedListener extends VoIPMsgCallBack {
		void onResult(String event, List<Member> list);
		
		void onKicked(String confName, String code);
	}

	public static interface OnConferenceEndListener extends VoIPMsgCallBack {
		void onEnd(String content);
	}

	/**
	 * GetVoIPConfigTask reports through this interface, with failure codes 56 and 57.
	 */
	public static interface CallBack {
		void onSuccess();

		void onFailed(int errorCode, String reason);
	}

	public static interface OnNetChangedListener {
		void onDisConnected();

		void onConnected();
	}

	/**
	 * 呼叫类型
	 */
	public enum CallType {
		CALLTYPE_1V1_AUDIO(0), CALLTYPE_1V1_VIDEO(1), CALLTYPE_CONFERENCE_AUDIO(
				2), CALLTYPE_CONFERENCE_VIDEO(3);

		private final int nativeInt;

		private CallType(int value) {
			nativeInt = value;
		}

		/**
		 * Unknown values fall back to CALLTYPE_1V1_AUDIO: fromInt(9) returns it, so
		 * toInt(fromInt(9)) gives 0 rather than 9. Each call also prints the value it was given.
		 */
		public static CallType fromInt(int value) {
			System.out.println("value:" + value);
			switch (value) {
			case 0:
				return CallType.CALLTYPE_1V1_AUDIO;
			case 1:
				return CallType.CALLTYPE_1V1_VIDEO;
			case 2:
				return CallType.CALLTYPE_CONFERENCE_AUDIO;
			case 3:
				return CallType.CALLTYPE_CONFERENCE_VIDEO;
			}
			return CallType.CALLTYPE_1V1_AUDIO;
		}

		/**
		 * Returns the same numbers the constructors assign, so fromInt(toInt(t)) gives t back for
		 * each of the four constants.
		 */
		public static int toInt(CallType value) {
			int result = 0;
			switch (value) {
			case CALLTYPE_1V1_VIDEO:
				result = 1;
				break;
			case CALLTYPE_CONFERENCE_AUDIO:
				result = 2;
				break;
			case CALLTYPE_CONFERENCE_VIDEO:
				result = 3;
				break;
			case CALLTYPE_1V1_AUDIO:
				result = 0;
				break;
			default:
				break;
			}
			return result;
		}
	};

	/**
	 * 连接失败原因
	 */
	public enum ConnectionFailReason {
		ConnectionFail_Unknown(0), ConnectionFail_GetLocalIP(1), ConnectionFail_RecvError(
				2), ConnectionFail_RecvLenZero(3), ConnectionFail_NewSocket(4), ConnectionFail_Connect(
				5), ConnectionFail_SendError(6);

		private final int nativeInt;

		private ConnectionFailReason(int value) {
			nativeInt = value;
		}

		/**
		 * Values outside 0 to 6 fall back to ConnectionFail_Unknown, the constant for 0, and each
		 * call prints its input.
		 */
		public static ConnectionFailReason fromInt(int value) {
			System.out.println("value:" + value);
			switch (value) {
			case 0:
				return ConnectionFailReason.ConnectionFail_Unknown;
			case 1:
				return ConnectionFailReason.ConnectionFail_GetLocalIP;
			case 2:
				return ConnectionFailReason.ConnectionFail_RecvError;
			case 3:
				return ConnectionFailReason.ConnectionFail_RecvLenZero;
			case 4:
				return ConnectionFailReason.ConnectionFail_NewSocket;
			case 5:
				return ConnectionFailReason.ConnectionFail_Connect;
			case 6:
				return ConnectionFailReason.ConnectionFail_SendError;
			}
			return ConnectionFailReason.ConnectionFail_Unknown;
		}

		public static int toInt(ConnectionFailReason value) {
			int result = 0;
			switch (value) {
			case ConnectionFail_GetLocalIP:
				result = 1;
				break;
			case ConnectionFail_RecvError:
				result = 2;
				break;
			case ConnectionFail_RecvLenZero:
				result = 3;
				break;
			case ConnectionFail_NewSocket:
				result = 4;
				break;
			case ConnectionFail_Connect:
				result = 5;
				break;
			case ConnectionFail_SendError:
				result = 6;
				break;
			default:
				break;
			}
			return result;
		}
	};
}
