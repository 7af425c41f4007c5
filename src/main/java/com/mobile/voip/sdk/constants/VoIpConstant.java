/*
 * Collects the SDK's shared constants: a logout flag, key names for conference start time and
 * account settings, call and registration state numbers, login result codes, and conference error
 * codes with their Chinese message strings. The one piece of logic, getCurrentCallState, reads a
 * channel's native state through SipJni and returns it as a call-state constant. Several values
 * repeat across groups, for example VOIP_LOGIN_INVALID_USER and VOIP_REG_FAIL are both 52, so a
 * number alone does not always say which constant produced it.
 */
package com.mobile.voip.sdk.constants;

import com.fentara.sip.android.SipJni;

public class VoIpConstant {

	/**
	 * 登出标识
	 */
	public static final boolean LOG_OUT = true;

	/**
	 * 会议开始年
	 */
	public static final String CONFERENCE_START_YEAR = "year";
	/**
	 * 会议开始月
	 */
	public static final String CONFERENCE_START_MONTH = "month";
	/**
	 * 会议开始日
	 */
	public static final String CONFERENCE_START_DAY = "day";
	/**
	 * 会议开始时
	 */
	public static final String CONFERENCE_START_HOUR = "hour";
	/**
	 * 会议开始分
	 */
	public static final String CONFERENCE_START_MINUTE = "minute";

	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String SERVER_ADD = "serveradd";

	/**
	 * The deprecated states 0 to 5 reuse the numbers of CALL_STATE_RELEASED through
	 * CALL_STATE_STOP_ALERTING, so comparing an int cannot tell the two sets apart.
	 */
	@Deprecated
	public static final int VOIP_STATE_IDLE = 0;
	@Deprecated
	public static final int VOIP_STATE_DIALING = 1;
	@Deprecated
	public static final int VOIP_STATE_RINGING = 2;
	@Deprecated
	public static final int VOIP_STATE_TALKING = 3;
	@Deprecated
	public static final int VOIP_STATE_PENDING = 4;
	@Deprecated
	public static final int VOIP_STATE_WAIT_REMOTE_PICKUP = 5;
	/**
	 * getCurrentCallState passes native states 11, 12 and 16 through as these values.
	 */
	public static final int VOIP_STATE_REG_FAILED = 11;
	public static final int VOIP_STATE_EARLY_MEDIA = 12;
	public static final int VOIP_STATE_MEDIAUPDATE_SEND = 16;

	/**
	 * Values 0x0 to 0x6 match the native channel states 0 to 6 one for one; 0xF is 15 and 0x11 is
	 * 17.
	 */
	public static final int CALL_STATE_RELEASED = 0x0;
	public static final int CALL_STATE_PROCEEDING = 0x1;
	public static final int CALL_STATE_INCOMING = 0x2;
	public static final int CALL_STATE_ANSWERED = 0x3;
	public static final int CALL_STATE_MAKE_FAILED = 0x4;

	public static final int CALL_STATE_ALERTING = 0x5;
	public static final int CALL_STATE_STOP_ALERTING = 0x6;
	public static final int CALL_STATE_RECEIVE_CALL_SWITCH = 0xF;
	public static final int CALL_STATE_SWITCH_RESULT = 0x11;


	/**
	 * 将底层通道状态映射为对应的呼叫状态，未知状态视为已释放
	 */
	public static int getCurrentCallState(int ch){
		// Each listed native state returns the same number, so the switch acts as a filter rather
		// than a translation: native 15 yields 0xF, which is 15, and native 17 yields 0x11, which
		// is 17. Native 7 to 10, 13, 14 and anything above 17 or below 0 fall to the default.
		int callState = CALL_STATE_RELEASED;
		// Read fresh on every call with no caching, and ch is handed to the native side unchanged.
		int curState = SipJni.getchstate(ch);
         switch (curState) {
		case 0:
			callState = CALL_STATE_RELEASED;
			break;
		case 1:
			callState = CALL_STATE_PROCEEDING;
			break;
		case 2:
			callState = CALL_STATE_INCOMING;
			break;
		case 3:
			callState = CALL_STATE_ANSWERED;
			break;
		case 4:
			callState = CALL_STATE_MAKE_FAILED;
			break;
		case 5:
			callState = CALL_STATE_ALERTING;
			break;
		case 6:
			callState = CALL_STATE_STOP_ALERTING;
			break;
		case 11:
			callState = VOIP_STATE_REG_FAILED;
			break;
		case 12:
			callState = VOIP_STATE_EARLY_MEDIA;
			break;
		case 15:
			callState = CALL_STATE_RECEIVE_CALL_SWITCH;
			break;
		case 16:
			callState = VOIP_STATE_MEDIAUPDATE_SEND;
			break;
		case 17:
			callState = CALL_STATE_SWITCH_RESULT;
			break;
		default:
			 callState = CALL_STATE_RELEASED; 
			 break;
		}
		
		return callState;
	}
	
	
	/**
	 * <p>注册成功</p>
	 */
	public static final int VOIP_LOGIN_SUCCESS = 50;

	/**
	 * <p>获取SDK配置信息失败</p>
	 */
	public static final int VOIP_GET_SERVER_CONFIG_ERROR = 57;
	/**
	 * <p>SDK初始化失败，请查看日志</p>
	 */
	public static final int VOIP_INIT_FAIL = 51;

	/**
	 * <p>注册失败</p>
	 */
	public static final int VOIP_REG_FAIL = 52;

	/**
	 * <p>服务器错误</p>
	 */
	public static final int VOIP_SERVER_ERROR = 53;

	/**
	 * <p>网络不给力</p>
	 */
	public static final int VOIP_NET_ERROR = 54;

	/**
	 * <p>登录超时</p>
	 */
	public static final int VOIP_LOGIN_TIMEOUT = 55;

	/**
	 * <p>您的AppKey无效，请检查</p>
	 */
	public static final int VOIP_LOGIN_INVALID_APPKY = 56;

    /**
     * <p>您的账号无效</p>
     */
    public static final int VOIP_LOGIN_INVALID_USER = 52;

	/**
	 * http连接失败
	 */
	public static final int ERROR_HTTP_REQUEST = 4000;
	
	/**
	 * Public and non-final, so any class may overwrite it at run time; nothing in this class reads
	 * it.
	 */
	public static String VOIP_PHONE_MODEL="";


	/**
	 * Codes are not unique: -1000 stands for the parameter errors of creating, inviting and
	 * kicking alike, and 1 for both data-parse errors, so the calling operation decides the
	 * meaning. Creation errors 5 and 6 are positive while the others, from -1000 to -1006, are
	 * negative.
	 */
	public static class ErrorCode {
		
		/**
		 * 创会参数错误
		 */
		public static final int ERROR_CONRERENCE_CREATE_FAILED_PARAM_ERROR = -1000;

		/**
		 * 创会失败，无空闲接入号
		 */
		public static final int ERROR_CONRERENCE_CREATE_FAILED_NOFREE_CHANNEL = -1001;

		/**
		 * 创会失败，预约的会议开始时间早于当前时间
		 */
		public static final int ERROR_CONFERENCE_CREATE_FAILED_RESERVATION_STARTIME_EARLY = -1006;

		/**
		 * 邀请与会人失败，会议不存在
		 */
		public static final int ERROR_INVITE_MEMBER_FAILED_CONFERENCE_NOT_EXIST = -1002;
		/**
		 * 邀请与会人失败，与会人的总人数超过最大值
		 */
		public static final int ERROR_INVITE_MEMBER_FAILED_OUTOF_RANGE = -1004;

		/**
		 * 邀请与会人失败，参数校验失败
		 */
		public static final int ERROR_INVITE_MEMBER_FAILED_PARAMS_UNAVAILABLE = -1000;

		/**
		 * 数据解析失败
		 */
		public static final int ERROR_INVITE_MEMBER_FAILED_DATA_UNAVAILABLE = 1;

		/**
		 * 剔除与会人失败，仅会议创建者有权限
		 */
		public static final int ERROR_KICK_MEMBER_FAILED_NO_PERMISSION = -1003;
		/**
		 * 剔除与会人失败，参数校验失败
		 */
		public static final int ERROR_KICK_MEMBER_FAILED_PARAMS_UNAVAILABLE = -1000;

		/**
		 * 数据解析失败
		 */
		public static final int ERROR_KICK_MEMBER_FAILED_DATA_UNAVAILABLE = 1;

		/**
		 * 创会失败，开始时间格式错误
		 */
		public static final int ERROR_CONFERENCE_CREATE_FAILED_STARTIME_FORMAT_ERROR = -1005;

		/**
		 * 创会失败，创建者为空
		 */
		public static final int ERROR_CONFERENCE_CREATE_FAILED_CREATOR_EMPTY = 5;

		/**
		 * 创会失败，会议主题出错
		 */
		public static final int ERROR_CONFERENCE_CREATE_FAILED_SUBJECT_ERROR = 6;
	}

	/**
	 * Names that also appear in ErrorCode, such as ERROR_CONRERENCE_CREATE_FAILED_NOFREE_CHANNEL,
	 * pair a code with its text; the none-idle, not-connected and not-init texts carry their own
	 * numbers -2, -3 and -5, which have no ErrorCode entry. The invite and kick parse-failure
	 * texts are identical.
	 */
	public static class ErrorDesc {
		/**
		 * 创会失败，非空闲状态(-2)
		 */
		public static final String ERROR_CONFERENCE_CREATE_NONE_IDLE = "会议创建失败,非空闲状态(-2)";
		/**
		 * 创会失败，未连接成功(-3)
		 */
		public static final String ERROR_CONFERENCE_CREATE_NOT_CONNECTED = "会议创建失败,未连接成功(-3)";
		/**
		 * 创会失败,未初始化(-5)
		 */
		public static final String ERROR_CONFERENCE_CREATE_NOT_INIT = "会议创建失败,未初始化(-5)";
		/**
		 * 创会失败，无空闲接入号
		 */
		public static final String ERROR_CONRERENCE_CREATE_FAILED_NOFREE_CHANNEL = "无空闲接入号";
		/**
		 * 创会失败，创建者不存在
		 */
		public static final String ERROR_CONFERENCE_CREATE_FAILED_CREATOR_EMPTY = "会议创建失败，没有创建者";
		/**
		 * 创会失败，会议主题出错
		 */
		public static final String ERROR_CONFERENCE_CREATE_FAILED_SUBJECT_ERROR = "会议创建失败，会议主题出错";
		/**
		 * 创会失败，解析数据出错
		 */
		public static final String ERROR_CONFERENCE_CREATE_FAILED_DATA_PARSE = "会议创建失败，字符串解析出错";
		/**
		 * 创会失败，接口调用失败
		 */
		public static final String ERROR_CONFERENCE_CREATE_CALL_FAILED = "会议创建失败,接口调用失败";
		/**
		 * 创会失败
		 */
		public static final String ERROR_CONFERENCE_CREATE_DEFAULT_FAILED = "会议创建失败";

		/**
		 * 创会失败，开始时间格式错误
		 */
		public static final String ERROR_CONFERENCE_CREATE_FAILED_STARTIME_FORMAT_ERROR = "会议创建失败,会议开始的时间格式不对";

		/**
		 * 创会失败，预约的会议开始时间早于当前时间
		 */
		public static final String ERROR_CONFERENCE_CREATE_FAILED_RESERVATION_STARTIME_EARLY = "会议创建失败，预约的开始时间早于当前网络时间";

		/**
		 * 邀请与会人失败，会议不存在
		 */
		public static final String ERROR_INVITE_MEMBER_FAILED_CONFERENCE_NOT_EXIST = "邀请会议成员失败,指定的会议不存在 ";
		/**
		 * 邀请与会人失败，与会人的总人数超过最大值
		 */
		public static final String ERROR_INVITE_MEMBER_FAILED_OUTOF_RANGE = "邀请会议成员失败,会议成员人数达到最大值 ";

		/**
		 * 邀请与会人失败，参数校验失败
		 */
		public static final String ERROR_INVITE_MEMBER_FAILED_PARAMS_UNAVAILABLE = "邀请会议成员失败，参数校验失败";

		/**
		 * 邀请与会人失败，未返回
		 */
		public static final String ERROR_INVITE_MEMBER_FAILED_NO_RESULT = "邀请会议成员失败，无返回值";

		/**
		 * 邀请与会人失败，下载失败
		 */
		public static final String ERROR_INVITE_MEMBER_FAILED_DOWNLOAD_FAILED = "邀请会议成员失败，下载失败";

		/**
		 * 邀请与会人失败，解析出错
		 */
		public static final String ERROR_INVITE_MEMBER_FAILED_DATA_PARSE = "解析出错";

		/**
		 * 邀请与会人失败
		 */
		public static final String ERROR_INVITE_MEMBER_FAILED_DEFAULT = "邀请会议成员失败";

		/**
		 * 剔除与会人失败，仅会议创建者有权限
		 */
		public static final String ERROR_KICK_MEMBER_FAILED_NO_PERMISSION = "剔除会议成员失败，只有会议创建者才有权限";
		/**
		 * 剔除与会人失败，参数校验失败
		 */
		public static final String ERROR_KICK_MEMBER_FAILED_PARAMS_UNAVAILABLE = "剔除会议成员失败，参数校验失败";

		/**
		 * 剔除与会人失败，未返回
		 */
		public static final String ERROR_KICK_MEMBER_FAILED_NO_RESULT = "剔除会议成员失败，无返回值";

		/**
		 * 剔除与会人失败，下载失败
		 */
		public static final String ERROR_KICK_MEMBER_FAILED_DOWNLOAD_FAILED = "剔除会议成员失败，下载失败";

		/**
		 * 剔除与会人失败，解析出错
		 */
		public static final String ERROR_KICK_MEMBER_FAILED_DATA_PARSE = "解析出错";

		/**
		 * 剔除与会人失败
		 */
		public static final String ERROR_KICK_MEMBER_FAILED_DEFAULT = "剔除会议成员失败";

	}
	
}
