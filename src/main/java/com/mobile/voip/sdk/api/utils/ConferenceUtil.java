/*
 * Validates conference input for the current account (AccountSave.account), sends create, invite,
 * kick, status and event requests to URLs from VoIPConfig, and turns each reply into callback
 * calls. Each public method checks its arguments, then builds a task holding the caller's
 * callback, adds request pairs or formats a GET URL, and executes it. Each nested task's
 * onPostExecute parses the JSON "code" and maps it to onSuccess or an error message. Creator and
 * member lists are sent as Base64 of the names in appkey form, with members joined by "|". An
 * instant conference is dialed right after the server returns its access code.
 */
package com.mobile.voip.sdk.api.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.api.utils.asyncTask.ConferenceEventTask;
import com.mobile.voip.sdk.api.utils.asyncTask.HttpGetTask;
import com.mobile.voip.sdk.api.utils.asyncTask.HttpPostTask;
import com.mobile.voip.sdk.callback.QueryConferenceStatusBack;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPConferenceCallBack;
import com.mobile.voip.sdk.callback.VoIPConferenceMemberStatusCallBack2;
import com.mobile.voip.sdk.callback.VoIPInstantConferenceCallBack;
import com.mobile.voip.sdk.callback.VoIPReservationConferenceCallBack;
import com.mobile.voip.sdk.config.VoIPConfig;
import com.mobile.voip.sdk.model.AccountSave;
import com.mobile.voip.sdk.model.Member;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own beyond the logger, so results
 * depend on AccountSave.account and VoIPConfig at the moment of each call.
 */
public class ConferenceUtil {

	private static final MyLogger logger = MyLogger.getLogger("ConferenceUtil");

	/**
	 * Checks run in a fixed order: a bad creator or null subject throws, an empty member list
	 * returns a message, a bad member throws, and only then is the subject length checked. So an
	 * invalid member throws even when the subject is also empty.
	 */
	private static String checkConferenceData(String subject,List<String> member,String startTime,String pin, StringBuilder joinMembers) {
		/**
		 * 检查号码，subject，member的合法性。
		 * 如果没有通过检查，返回其中为什么原因没有通过检查。
		 * 否则把除本人以外的成员（带appkey）以"|"分隔追加到joinMembers中
		 */
		final String phoneNumber=AccountSave.account;
		String reponse;//返回值，如果为null,则通过检查
		if (!(StringUtils.checkUserName(phoneNumber))) {
			throw new IllegalArgumentException("创建会议人输入有误");
		}
		if (subject==null) {
			throw new NullPointerException("会议主题必填");
		}
		if (member==null||member.isEmpty()) {
			return reponse="会议参会人为空，创建失败";
		}
		// Removes duplicates but keeps first-seen order, so ["a","b","a"] becomes ["a","b"] and
		// produces one "|" segment per distinct name.
		final List<String> reMember = new ArrayList<>(new LinkedHashSet<String>(member));
		// The only-myself rule applies only when no token is configured; with a token set, a list
		// holding just the creator passes this check.
		if (TextUtils.isEmpty(VoIPConfig.getToken())) {
			if (reMember.size() == 1&&reMember.contains(phoneNumber)) {
				return reponse="会议参会人仅有自己，创建失败";
			}
		}
		// A null or empty pin means no password and skips validation; any non-empty pin must be
		// exactly six digits.
		if (!TextUtils.isEmpty(pin) && !checkPinValid(pin)) {
			return reponse="会议密码为6位数字";
		}
		int joinNum = 0;
		// Entries may be appended to joinMembers before a later subject check fails, but callers
		// stop on any non-null result, so a partly filled builder is never sent.
		for (String number : reMember) {
			if (!StringUtils.checkUserName(number)) {
				throw new IllegalArgumentException(number+",会议参与人输入有误");
			}
			// equals is case-sensitive, so the creator is left out only on an exact match. Each
			// kept name is lowercased before the appkey form is made, and every entry ends with
			// "|", including the last.
			if (!number.equals(phoneNumber)) {
				joinMembers.append(StringUtils.getStringWithAppkey(number.toLowerCase())).append("|");
				joinNum++;
			}
		}

		// length() counts UTF-16 units, so a 40-character Chinese subject passes and 41 characters
		// fail.
		if (subject.isEmpty()) {
			return reponse="请填写会议主题，长度不超过40个字";
		}else if (subject.length()>40) {
			return reponse="会议主题长度不超过40个字";
		}

		return null;
	}

	/**
	 * Used for invitations. Unlike the creation check, it rejects a creator-only list whether or
	 * not a token is set, and it has no subject or pin rules.
	 */
	private static String checkConferenceData(List<String> member, long accessCode, StringBuffer memberStr) {
		/**
		 * 检查member的合法性。
		 * 如果没有通过检查，返回其中为什么原因没有通过检查。
		 * 否则把除本人以外的成员（带appkey）以"|"分隔追加到memberStr中
		 */
		final String phoneNumber=AccountSave.account;
		String reponse;//返回值，如果为null,则通过检查
		if (member==null||member.isEmpty()) {
			return reponse="会议成员不能为空";
		}
		final List<String> reMember = new ArrayList<>(new LinkedHashSet<String>(member));
		if (reMember.size() == 1&&reMember.contains(phoneNumber)) {
			return reponse="会议成员为除本人以外的其他人";
		}
		for (String number : reMember) {
			if (!StringUtils.checkUserName(number)) {
				throw new IllegalArgumentException(number+",会议参与人输入有误");
			}
			if (!number.equals(phoneNumber)) {
				memberStr.append(StringUtils.getStringWithAppkey(number.toLowerCase())).append("|");
			}
		}
		return null;
	}

	/**
	 * Runs the creator check here first so a bad account reaches callBack.onError instead of the
	 * IllegalArgumentException that checkConferenceData would throw.
	 */
	public static void createConference(VoIPInstantConferenceCallBack callBack,int calltype,
										int type,String subject,List<String> member,String startTime,String pin) {
		/**
		 * 创建即时会议
		 */
		if (callBack==null) {
			throw new NullPointerException();
		}

		if (!StringUtils.checkUserName(AccountSave.account)) {
			callBack.onError("创建会议人输入有误");
			return ;
		}
		StringBuilder joinMemebers=new StringBuilder();
		String reponse=checkConferenceData(subject,member,startTime,pin,joinMemebers);

		if (reponse!=null) {
			callBack.onError(reponse);
			return ;
		}
		// The task keeps the callback and calltype; after the POST it dials the returned access
		// code itself.
		InstantConferenceCreateTask task=new InstantConferenceCreateTask(callBack,calltype,type);//开始创建会议

		// NO_WRAP keeps the Base64 text on one line with no trailing newline.
		String creatorencode = Base64.encodeToString(StringUtils.getStringWithAppkey(AccountSave.account).getBytes(),Base64.NO_WRAP);
		task.addNameValuePair("creator", creatorencode);
		task.addNameValuePair("subject", subject);

		String memberencode = Base64.encodeToString(joinMemebers.toString().getBytes(),Base64.NO_WRAP);
		task.addNameValuePair("member", memberencode);
		task.addNameValuePair("type", type+"");
		task.addNameValuePair("startTime", startTime);
		if (!TextUtils.isEmpty(pin)) {
			task.addNameValuePair("pin", pin);
		}

		// When a token is present it is sent along with version "1.1". The same token is what lets
		// a creator-only member list pass validation.
		final String token=VoIPConfig.getToken();
		if (!TextUtils.isEmpty(token)) {
			task.addNameValuePair("token", token);
			task.addNameValuePair("version", "1.1");
		}

		// calltype is a plain int, so it is compared with the integer form of the video call type;
		// a match adds video=1.
		if (VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO)==calltype) {
			task.addNameValuePair("video", "1");
		}


		logger.w( "拉起会议的url：" + VoIPConfig.getConferenceCreateUrl());
		// The reply is handled in InstantConferenceCreateTask.onPostExecute.
		task.execute(VoIPConfig.getConferenceCreateUrl());
	}

	/**
	 * Unlike the instant path, this request sends no token or version and places no call once the
	 * conference is created.
	 */
	public static void createConference(VoIPReservationConferenceCallBack callBack,int calltype, int type,String subject,
										List<String> member,String startTime,int minute,String pin) {
		/**
		 * 创建预约会议
		 */
		if (callBack==null) {
			throw new NullPointerException();
		}

		if (!StringUtils.checkUserName(AccountSave.account)) {
			callBack.onError("创建会议人输入有误");
			return ;
		}
		StringBuilder joinMemebers=new StringBuilder();
		String reponse=checkConferenceData(subject,member,startTime,pin,joinMemebers);

		if (reponse!=null) {
			callBack.onError(reponse);
			return ;
		}

		// The duration is checked only after the member and subject checks, and it throws instead
		// of calling onError. The range is 1 to 300 minutes, so 300 is accepted and 0 or 301
		// throws.
		if (minute>300||minute<=0) {
			throw new IllegalArgumentException("minute="+minute+",会议时长至少1分钟,最大5小时");
		}

		ReservationConferenceCreateTask task=new ReservationConferenceCreateTask(callBack,type);//开始创建会议

		// Flag 0 is Base64.DEFAULT, which, unlike the NO_WRAP flag used for instant conferences,
		// adds line breaks to the encoded output.
		String creatorencode = Base64.encodeToString(StringUtils.getStringWithAppkey(AccountSave.account).getBytes(),0);
		task.addNameValuePair("creator", creatorencode);
		task.addNameValuePair("subject", subject);

		String memberencode = Base64.encodeToString(joinMemebers.toString().getBytes(),0);
		task.addNameValuePair("member", memberencode);
		// The duration is sent in minutes as a decimal string under "timeout".
		task.addNameValuePair("timeout", minute+"");
		task.addNameValuePair("type", type+"");
		task.addNameValuePair("startTime", startTime);
		if (TextUtils.isEmpty(pin)) {

		}else {
			task.addNameValuePair("pin", pin);

		}

		if (VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO)==calltype) {
			task.addNameValuePair("video", "1");
		}

		logger.w( "url：" +VoIPConfig.getConferenceCreateUrl());
		task.execute(VoIPConfig.getConferenceCreateUrl());
	}

	/**
	 * Turns a minute count into H:MM, padding single-digit minutes: 125 gives "2:05", 600 gives
	 * "10:00".
	 */
	private static String toTime(int time) {
		int hour=time/60;
		int min=time%60;
		StringBuilder stringBuilder=new StringBuilder();
		stringBuilder.append(hour);
		stringBuilder.append(":");
		if (min<=9) {
			stringBuilder.append("0"+min);
		}else {
			stringBuilder.append(min);
		}
		return stringBuilder.toString();
	}

	private static class ReservationConferenceCreateTask extends HttpPostTask {

		private VoIPReservationConferenceCallBack callBack = null;

		private int type;

		public ReservationConferenceCreateTask(VoIPReservationConferenceCallBack callBack,int type) {
			this.callBack = callBack;
			this.type = type;
		}

		@Override
		protected void onPostExecute(String result) {
			// A missing "code" makes getInt throw, and the catch reports it as a parse error. On
			// code 0, optInt yields 0 if "accessCode" is absent.
			try {
				if (TextUtils.isEmpty(result)) {
					callBack.onError("会议创建失败，无返回值");
					return;
				}
				JSONObject obj = new JSONObject(result);
				int _code = obj.getInt("code");
				if (_code == 0) {
					logger.d( "result:" +result);
					callBack.onSuccess(obj.optInt("accessCode"), obj.optString("confId"));
				} else if (_code == -1006) {
					callBack.onError("会议创建失败，预约的开始时间早于当前网络时间");
				} else if (_code == 6) {
					callBack.onError("会议创建失败，会议主题出错");
				} else if (_code == 5) {
					callBack.onError("会议创建失败，没有创建者");
				} else if (_code == -1005) {
					callBack.onError("会议创建失败,会议开始的时间格式不对");
				} else if (_code == -1001) {
					callBack.onError("无空闲接入号");
				} else {
					callBack.onError("会议创建失败，return code :" + _code);
				}
			} catch (JSONException e) {
				callBack.onError("会议创建失败，字符串解析出错");
				e.printStackTrace();
			}
			closeHttpConnection();
		}
	}

	/**
	 * Calls VoIPManager.callOut with the access code from a successful create reply, then reports
	 * the result of that call rather than of the HTTP request.
	 */
	private static class InstantConferenceCreateTask extends HttpPostTask {

		private VoIPInstantConferenceCallBack callBack = null;
		private int type;
		private int callType;

		InstantConferenceCreateTask(VoIPInstantConferenceCallBack callBack,int callType, int type) {
			super();
			this.callBack = callBack;
			this.type = type;
			this.callType=callType;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				if (TextUtils.isEmpty(result)) {
					callBack.onError("会议创建失败，无返回值");
					return;
				}
				logger.e( "返回数据:" + result);
				JSONObject obj = new JSONObject(result);
				int _code = obj.getInt("code");
				if (_code == 0) {
					// cs_time is read with getInt, so a success reply without it ends in the
					// parse-error message and no call is placed.
					int cstime = obj.getInt("cs_time");
					// The server returns the access code as Base64 text; the decoded string is the
					// number that is dialed and passed to onSuccess.
					String accessCode = new String(Base64.decode(obj.optString("accessCode"), Base64.DEFAULT));
					try {
						// Pauses one second before dialing; if interrupted, the pause only logs
						// the exception and the call still goes ahead.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// callOut returns 0 on success; -2, -3 and -5 get specific messages and every
					// other value gets the generic failure text.
					int calloutResult = VoIPManager.getInstance().callOut(accessCode,callType, null);

					logger.e( "calloutResult:" + calloutResult);
					if (calloutResult == 0) {
						callBack.onSuccess(accessCode, obj.optString("confId"), cstime);
					} else if (calloutResult == -2) {
						callBack.onError("会议创建失败,非空闲状态(-2)");
					} else if (calloutResult == -3) {
						callBack.onError("会议创建失败,未连接成功(-3)");
					} else if (calloutResult == -5) {
						callBack.onError("会议创建失败,未初始化(-5)");
					} else {
						callBack.onError("会议创建失败,接口调用失败");
					}
				} else if (_code == -1006) {
					callBack.onError("会议创建失败，预约的开始时间早于当前网络时间");
				} else if (_code == 6) {
					callBack.onError("会议创建失败，会议主题出错");
				} else if (_code == 5) {
					callBack.onError("会议创建失败，没有创建者");
				} else if (_code == -1005) {
					callBack.onError("会议创建失败,会议开始的时间格式不对");
				} else if (_code == -1001) {
					callBack.onError("无空闲接入号");
				} else {
					callBack.onError("会议创建失败，return code :" + _code);
				}
			} catch (JSONException e) {
				callBack.onError("会议创建失败，字符串解析出错");
				e.printStackTrace();
			}
			closeHttpConnection();
		}
	}


	/**
	 * String.matches must match the whole input, so exactly six ASCII digits pass: "123456" is
	 * true, while "12345" and "12345a" are false.
	 */
	private static boolean checkPinValid(String pin) {
		if (pin.matches("[0-9]{6}$")) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * A null callback makes this a silent no-op. An empty conference number calls onResult(null)
	 * without any request. Otherwise the raw reply string is passed on unparsed.
	 */
	public static void getConferenceMemberStatus(VoIPConferenceCallBack callback,String conferenceNumber) {
		if (callback!=null) {
			if(TextUtils.isEmpty(conferenceNumber)){
				callback.onResult(null);
			}else{
				ConferenceMemberStatusTask task = new ConferenceMemberStatusTask(callback);
				task.addNameValuePair("confId", conferenceNumber);
				task.execute(VoIPConfig.getConferenceMemberStatusUrl());
			}
		}
	}

	private static class ConferenceMemberStatusTask extends HttpPostTask {

		private VoIPConferenceCallBack callBack = null;

		public ConferenceMemberStatusTask(VoIPConferenceCallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		protected void onPostExecute(String result) {
			callBack.onResult(result);
			closeHttpConnection();
		}

	}


	/**
	 * 查询接入号会议状态
	 */
	public static void queryConferenceStatus(QueryConferenceStatusBack callback,String conference_accessCode){
		// The callback is not null-checked here. The account is sent as stored, without the appkey
		// form or Base64 encoding used by the other requests.
		queryConferenceStatusTask task = new queryConferenceStatusTask(callback);
		task.addNameValuePair("member", AccountSave.account);
		task.addNameValuePair("accessCode", conference_accessCode);
		task.execute(VoIPConfig.getQueryConferenceStatusUrl());
	}

	private static class queryConferenceStatusTask extends HttpPostTask {

		private QueryConferenceStatusBack callBack = null;

		public queryConferenceStatusTask(QueryConferenceStatusBack callBack){
			this.callBack = callBack;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply calls onFail(-1007). A non-zero code calls onFail with that code. For
			// code 0, each object in "members" with a non-empty phone becomes a Member.
			List<Member> _members = new ArrayList<Member>();
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if(code == 0){
						JSONArray jsonArray = json.getJSONArray("members");
						for (int i = 0; i < jsonArray.length(); i++) {
							final JSONObject eventJsonObject = (JSONObject) jsonArray.opt(i);
							if (eventJsonObject != null) {
								final String _userName = eventJsonObject.getString("phone");
								if (!TextUtils.isEmpty(_userName)) {
									// status is read as a string and parsed as an int; 1 marks the
									// member as joined and any other number marks them as not
									// joined.
									final String _status = eventJsonObject.getString("status");
									Member _member = new Member();
									_member.setUserName(_userName);
									if(Integer.parseInt(_status) == 1) {
										_member.setJoined(true);
									}else{
										_member.setJoined(false);
									}
									_members.add(_member);
								}
							}
						}
					}else{
						// A non-zero code calls onFail alone.
						callBack.onFail(code);
						return;
					}

				} catch (JSONException e) {
					// After a JSONException, execution falls through to onSuccess, which receives
					// the members parsed before the error, possibly none.
					e.printStackTrace();
				}

				callBack.onSuccess(_members);
			}else{
				callBack.onFail(-1007);
			}
		}
	}

	/**
	 * 查看当前会议参与人员详细
	 */
	public static void getConferenceEvent(VoIPConferenceMemberStatusCallBack2 callBack, String bodyParam,int eventSize) {

		// Unlike the create methods, every failed check here throws instead of reaching the
		// callback: a null callback, an invalid account, and a size of zero or less.
		if (callBack == null) {
			throw new NullPointerException();
		}

		final String userName = AccountSave.account;
		if (!StringUtils.checkUserName(userName)) {
			throw new IllegalArgumentException("用户名无效!");
		}
		if (eventSize <= 0) {
			throw new IllegalArgumentException("事件的数量必须大于0!");
		}

		final ConferenceEventTask conferencEventTask = new ConferenceEventTask(callBack);

		conferencEventTask.addNameValuePair("name", StringUtils.getStringWithAppkey(userName));
		conferencEventTask.addNameValuePair("size", "" + eventSize);

		// Extra pairs parsed from bodyParam are added after name and size. A null or empty
		// bodyParam gives null, and nothing more is added.
		final ArrayList<BasicNameValuePair> pair = getBodyParams(bodyParam);
		if (pair != null && pair.size() > 0) {
			conferencEventTask.addNameValuePairs(pair);
		}

		conferencEventTask.execute(VoIPConfig.getConferenceEventGetUrl());

	}

	/**
	 * 邀请会议的参与人员列表
	 */
	public static void inviteMembersToConference(final long conferenceNumber, final List<String> memberList,
												 final VoIP.CallBack callBack) {
		if (callBack == null) {
			throw new NullPointerException();
		}

		final StringBuffer membersStr = new StringBuffer();
		// Local validation failures are reported with -1000, the same code the server reply uses
		// for a failed parameter check.
		String reponse = checkConferenceData(memberList, conferenceNumber, membersStr);

		if (reponse != null) {
			callBack.onFailed(-1000, reponse);
			return;
		}

		ConferenceMembersAddTask mAsyncTask = new ConferenceMembersAddTask(callBack);

		final String _membersStr = Base64.encodeToString(membersStr.toString().getBytes(),
				Base64.NO_WRAP);

		final String creatorStr = Base64.encodeToString(StringUtils.getStringWithAppkey(
				AccountSave.account).getBytes(), Base64.NO_WRAP);

		// The invite URL is a format template filled positionally with the Base64 member list, the
		// conference number in decimal, and the Base64 creator.
		final String url = String
				.format(
						VoIPConfig.getAddConferenceMembersUrl(),
						_membersStr,conferenceNumber,
						creatorStr);

		logger.w("url:" + url);

		mAsyncTask.execute(url);

	}

	/**
	 * Declares its own logger, which shadows the outer one so that its messages carry this task's
	 * tag.
	 */
	private static class ConferenceMembersAddTask extends HttpGetTask{
		private static final MyLogger logger = MyLogger.getLogger("ConferenceMembersAddTask");
		private VoIP.CallBack callBack = null;

		public ConferenceMembersAddTask(VoIP.CallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			logger.w( "ConferenceMembersAddTask  result:" + result);

			// Any exception thrown while reading the reply is reported as onFailed(1, "解析出错").
			try {
				if(TextUtils.isEmpty(result)){
					callBack.onFailed(1, "邀请会议成员失败，无返回值");
				}else{
					final JSONObject jsonObject = new JSONObject(result);
					final int _code = jsonObject.getInt("code");
					if (_code == 0) {
						callBack.onSuccess();
					} else if (_code == 1) {
						callBack.onFailed(1,"邀请会议成员失败，下载失败");
					} else if (_code == -1000) {
						callBack.onFailed(-1000 ,"邀请会议成员失败，参数校检失败");
					} else if (_code == -1002) {
						callBack.onFailed(-1002,
								"邀请会议成员失败,指定的会议不存在 ");
					} else if (_code == -1004) {
						callBack.onFailed(-1004,
								"邀请会议成员失败,会议成员人数达到最大值 ");
					} else {
						callBack.onFailed(_code, "邀请会议成员失败");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				callBack.onFailed(1, "解析出错");
			}
		}

	}

	/**
	 * 删除参会人
	 */
	public static void kickMemberFromConference(final long conferenceNumber, final String me,
												final VoIP.CallBack callBack) {
		if (callBack == null) {
			throw new NullPointerException();
		}

		// An empty name goes to the callback with -1000, while a non-empty but invalid name
		// throws.
		if (TextUtils.isEmpty(me)) {
			callBack.onFailed(-1000, "请输入要剔除会议成员的用户名");
			return;
		}

		if (!StringUtils.checkUserName(me)) {
			throw new IllegalArgumentException("剔除的会议成员用户名不合法");
		}

		final String _url = VoIPConfig.getKickMembersFromConferenceUrl();
		final ConferenceMembersKickTask conferenceMembersKickTask = new ConferenceMembersKickTask(callBack);

		// The removed member is encoded exactly as given, without the appkey form applied to the
		// creator.
		final String delMemberEncode = Base64.encodeToString(me.getBytes(), Base64.NO_WRAP);
		final String delCreatorEncode = Base64.encodeToString(StringUtils.getStringWithAppkey(
				AccountSave.account).getBytes(), Base64.NO_WRAP);
		// The conference number is Base64-encoded as decimal text, so 12345 becomes "MTIzNDU=".
		final String delAccessCode =Base64.encodeToString(String.valueOf(conferenceNumber).getBytes(), Base64.NO_WRAP);

		// The kick template is filled in the order member, access code, creator, which differs
		// from the invite template's order.
		final String url = String.format(_url, delMemberEncode, delAccessCode,
				delCreatorEncode);
		logger.w("url:" + url);
		conferenceMembersKickTask.execute(url);
	}

	private static class ConferenceMembersKickTask extends HttpGetTask {
		private static final MyLogger logger = MyLogger.getLogger("ConferenceMembersKickTask");
		private VoIP.CallBack callBack = null;

		public ConferenceMembersKickTask(VoIP.CallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {

				if(TextUtils.isEmpty(result)){
					callBack.onFailed(1, "剔除会议成员失败，无返回值");
				}else{
					final JSONObject jsonObject = new JSONObject(result);
					final int _code = jsonObject.getInt("code");

					if (_code == 0) {
						callBack.onSuccess();

					} else if (_code == 1) {
						callBack.onFailed(1, "剔除会议成员失败，下载失败");
					} else if (_code == -1000) {
						callBack.onFailed(1000, "剔除会议成员失败，参数校检失败");
					} else if (_code == -1003) {
						callBack.onFailed(-1003,
								"剔除会议成员失败，只有会议创建者才有权限");
					} else {
						callBack.onFailed(_code, "剔除会议成员失败");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				callBack.onFailed(1, "解析出错");
			}

		}

	}

	/**
	 * 获得会议事件的参数
	 */
	public static ArrayList<BasicNameValuePair> getBodyParams(String param) {
		// Returns null, not an empty list, for null or empty input, and callers must check for it.
		ArrayList<BasicNameValuePair> mValueArray = null;

		if (TextUtils.isEmpty(param)) {
			return mValueArray;
		}

		mValueArray = new ArrayList<BasicNameValuePair>();
		// Splits on "&" and then on "=" without URL-decoding. "a=1&&b=&=c&d=x=y" gives (a,1),
		// (b,""), (d,x): empty segments and empty keys are skipped, and text after a second "=" is
		// dropped.
		String[] _paramsArray = param.split("&");
		for (String _param : _paramsArray) {
			if (!TextUtils.isEmpty(_param)) {
				String[] _keyValue = _param.split("=");
				if (_keyValue != null && _keyValue.length != 0) {
					String _key = "";
					String _value = "";
					if (_keyValue.length >= 1) {
						_key = _keyValue[0];
						if (TextUtils.isEmpty(_key)) {
							continue;
						}
					}

					if (_keyValue.length >= 2) {
						_value = _keyValue[1];
						if (TextUtils.isEmpty(_value)) {
							_value = "";
						}
					}

					mValueArray.add(new BasicNameValuePair(_key, _value));
				}
			}
		}

		return mValueArray;
	}

	/**
	 * 把按键码（0~9、星号*、井号#）转换为对应的ASCII码，未知按键返回0
	 */
	public static int converToAscii(int keycode) {

		// Key codes other than digits, star and pound give 0.
		int result_code = 0;

		// Each case returns the character code of the key's symbol; for example KEYCODE_5 gives
		// 53, which is '5'.
		switch (keycode) {
			case KeyEvent.KEYCODE_0: // 0
				result_code = 48;
				break;
			case KeyEvent.KEYCODE_1: // 1
				result_code = 49;
				break;
			case KeyEvent.KEYCODE_2: // 2
				result_code = 50;
				break;
			case KeyEvent.KEYCODE_3: // 3
				result_code = 51;
				break;
			case KeyEvent.KEYCODE_4: // 4
				result_code = 52;
				break;
			case KeyEvent.KEYCODE_5: // 5
				result_code = 53;
				break;
			case KeyEvent.KEYCODE_6: // 6
				result_code = 54;
				break;
			case KeyEvent.KEYCODE_7: // 7
				result_code = 55;
				break;
			case KeyEvent.KEYCODE_8: // 8
				result_code = 56;
				break;
			case KeyEvent.KEYCODE_9: // 9
				result_code = 57;
				break;
			case KeyEvent.KEYCODE_STAR: // 星号*
				result_code = 42;
				break;
			case KeyEvent.KEYCODE_POUND: // 井号#
				result_code = 35;
				break;
			default:
				break;
		}
		return result_code;
	}


	/**
	 * Returns "" for null or empty input and also when encoding fails. Otherwise it applies form
	 * encoding in UTF-8, so "a b" becomes "a+b".
	 */
	private static String UrlEncode(String str) {
		String returnString = "";

		if (TextUtils.isEmpty(str)) {
			return returnString;
		}

		try {
			returnString = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnString;
	}


}
