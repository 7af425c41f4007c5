/*
 * Singleton entry point that checks caller input and hands SDK work to VoIPEngine for calls, media
 * and registration, to ConferenceUtil for conference requests and to ConferenceEventManager for
 * conference listeners. init must run first: it validates and stores the appkey and keeps the
 * Context in a static field that later login steps read. doLogin clears earlier state, then runs
 * GetVoIPConfigTask to fetch the server configuration, and only in its success callback does
 * onlogin register the account with the engine. destroy undoes this in order: local cleanup,
 * deregistration, then engine disposal.
 */
package com.mobile.voip.sdk.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.mobile.voip.sdk.IVoiceExecute;
import com.mobile.voip.sdk.api.utils.ConferenceEventManager;
import com.mobile.voip.sdk.api.utils.ConferenceUtil;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.api.utils.NetworkMonitor;
import com.mobile.voip.sdk.api.utils.NetworkUtil;
import com.mobile.voip.sdk.api.utils.RegisterUtil;
import com.mobile.voip.sdk.api.utils.StringUtils;
import com.mobile.voip.sdk.api.utils.VoIPServerConnectListener;
import com.mobile.voip.sdk.api.utils.VoIPUtil;
import com.mobile.voip.sdk.api.utils.asyncTask.GetVoIPConfigTask;
import com.mobile.voip.sdk.callback.QueryConferenceStatusBack;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPCallStateCallBack;
import com.mobile.voip.sdk.callback.VoIPConferenceStateCallBack;
import com.mobile.voip.sdk.callback.VoIPDialCallBack;
import com.mobile.voip.sdk.callback.VoIPInComingCallListener;
import com.mobile.voip.sdk.callback.VoIPInstantConferenceCallBack;
import com.mobile.voip.sdk.callback.VoIPLoginCallBack;
import com.mobile.voip.sdk.callback.VoIPReservationConferenceCallBack;
import com.mobile.voip.sdk.config.VoIPConfig;
import com.mobile.voip.sdk.constants.VoIPConstant;
import com.mobile.voip.sdk.model.AccountSave;
import com.mobile.voip.sdk.voipengine.VoIPEngine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * One process-wide instance. The Context is static and shared by every caller of getInstance,
 * while the network monitor and the call flag are per-instance fields.
 */
public class VoIPManager implements IVoiceExecute {

    /**
     * Set only by init. It stays null until init runs, and onlogin hands it to NetworkMonitor and
     * NetworkUtil.
     */
    private static Context mAppContext;

    private static final MyLogger sLogger = MyLogger.getLogger("VoIPManager");
    private static VoIPManager mVoIPManager = null;

    /**
     * Created lazily in onlogin and torn down and nulled by clear(). Null means no monitor is
     * running.
     */
    private NetworkMonitor mNetworkMonitor = null;

    /**
     * Changed only through setCallState. Nothing in this class updates it from engine events, so
     * it holds whatever the caller last reported.
     */
    private boolean mOngoing = false;

    /**
     * Returns true unconditionally, so doLogin always takes the config-fetch branch and never
     * calls onlogin directly.
     */
    private static boolean isAppkeyEnvironmentNeedChange() {

        return true;
    }

    /**
     * 私有化
     */
    private VoIPManager() {

    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * 单例模式，获取VoIPManager实例
     *
     * @return
     */
    public static VoIPManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (mVoIPManager == null) {
            synchronized (VoIPManager.class) {
                if (mVoIPManager == null) {
                    mVoIPManager = new VoIPManager();
                }
            }
        }
        return mVoIPManager;
    }

    /**
     * 判断摄像头是否可用
     *
     * @return
     */
    private boolean isCameraAvailable() {
        sLogger.i("isCameraAvailable");
        return VoIPUtil.isCameraAvailable();
    }

    /**
     * 判断麦克风是否可用
     *
     * @return
     */
    private boolean isMicAvailable() {
        sLogger.i("isMicAvailable");
        return VoIPUtil.isMicAvailable();
    }

    /**
     * SDK 初始化
     *
     * @param context
     *            application context
     * @param appkey
     *            申请到的appkey
     */
    public void init(Context context, String appkey) {
        sLogger.e("init SDK");
        if (context == null) {
            throw new NullPointerException("context 为空");
        }

        // After trimming, the appkey must be exactly six digits followed by two letters: "
        // 123456Ab " passes, while "12345Abc" or "1234567A" throw.
        if (TextUtils.isEmpty(appkey) || !appkey.trim().matches("^\\d{6}[a-zA-Z]{2}$")) {
            throw new RuntimeException("app key 传入出错,应该为6位数字后加2位字母");
        }

        // The Context is stored as passed in. Callers that keep an Activity here keep it alive for
        // as long as the singleton lives.
        mAppContext = context;
        // Lowercased, so "123456AB" and "123456ab" are stored the same way.
        VoIPConfig.appkey = appkey.trim().toLowerCase();
        // account protocol config
        RegisterUtil.init(false);

        // sdk init
        VoIPEngine.getInstance().init(context);

        sLogger.e("init SDK done");

    }

    /**
     * 正式登录
     *
     * @param params
     *            :参数封装到Map（帐号：account、密码：password）
     * @param loginCallBack
     *            :登录回调接口
     */
    public synchronized void doLogin(final Map<String, String> params, final VoIPLoginCallBack loginCallBack) {

        // Only the map and the callback are checked here. Missing account or password entries
        // arrive as null and are caught later by the StringUtils checks in onlogin.
        if (params == null || loginCallBack == null) {
            throw new NullPointerException("入参为空");
        }

        // A static field overwritten with the device model on every login attempt.
        VoIPConstant.VOIP_PHONE_MODEL = "手机型号:" + Build.MODEL;
        sLogger.e("doLogin,model:" + VoIPConstant.VOIP_PHONE_MODEL);

        // 登录前清理旧状态
        release();

        // 根据appkey来请求voip服务器ip
        if (isAppkeyEnvironmentNeedChange()) {

            // release() has already run by this point, stopping the previous network monitor and
            // clearing conference events. The callbacks fire asynchronously, so doLogin returns,
            // and its lock is released, before the login result is known.
            GetVoIPConfigTask task = new GetVoIPConfigTask(new VoIP.CallBack() {

                @Override
                public void onSuccess() {
                    // Continues with the captured params and callback. mAppContext is read when
                    // the callback runs, not when doLogin was called.
                    sLogger.i("get voip config done");
                    // get voip config success
                    onlogin(mAppContext, params, loginCallBack);
                }

                @Override
                public void onFailed(int code, String errorString) {
                    // The task's failure code goes straight to onLoginFailed, and no registration
                    // is attempted.
                    sLogger.e("voip登陆失败：" + errorString);
                    loginCallBack.onLoginFailed(code);
                }
            });

            sLogger.d("GetVoIPConfigTask" + VoIPConfig.getServerConfigAddress());
            // The server config address is the only argument given to the task.
            task.execute(new String[] { VoIPConfig.getServerConfigAddress() });
        } else {
            // no need to change environment
            onlogin(mAppContext, params, loginCallBack);
        }

    }

    /**
     * Returns the engine's deregistration result. destroy calls this and ignores the value.
     */
    public boolean dlLogout() {
        return VoIPEngine.getInstance().deregisterUserFromServer();
    }

    /**
     * Validates the credentials, checks connectivity, then registers synchronously. Every path
     * ends in exactly one call to the login callback, either success or failure.
     */
    private void onlogin(Context context, Map<String, String> params, VoIPLoginCallBack loginCallBack) {
        // 网络监控
        if (mNetworkMonitor == null) {
            // The monitor is created before the credentials are validated, so it keeps running
            // even when validation fails. It persists until clear() nulls it.
            mNetworkMonitor = new NetworkMonitor(context);
        }

        // Credentials are written to the static AccountSave fields before validation, so rejected
        // values stay there after a failure.
        AccountSave.account = params.get("account");
        AccountSave.passWord = params.get("password");

        // The log message gives the password rule as 6 to 32 characters. Failing either check
        // returns VOIP_LOGIN_INVALID_USER without contacting the engine.
        if (!StringUtils.checkUserName(AccountSave.account) || !StringUtils.checkPassWord(AccountSave.passWord, false)) {
            sLogger.e("用户名或者密码不合法，密码6~32位");
            loginCallBack.onLoginFailed(VoIPConstant.VOIP_LOGIN_INVALID_USER);
            return;
        }

        // 没有网络处理
        if (!NetworkUtil.isNetworkConnected(context)) {
            sLogger.i("onlogin,server,net error");
            loginCallBack.onLoginFailed(VoIPConstant.VOIP_NET_ERROR);
        } else {
            // Registration uses the server from VoIPConfig.getAddress1v1, the fixed port 5061, the
            // account run through StringUtils.getStringWithAppkey, and the raw password from the
            // map.
            sLogger.i("onlogin,server:" + VoIPConfig.getAddress1v1() + ",count:"
                    + StringUtils.getStringWithAppkey(params.get("account")));
            // 调用sdk的注册方法
            int ret = VoIPEngine.getInstance().register2Server(VoIPConfig.getAddress1v1(),
                    5061, StringUtils.getStringWithAppkey(params.get("account")),
                    params.get("password"));

            // 成功
            if (ret == 0) {
                // 0 means success and -1 is mapped to VOIP_INIT_FAIL. Any other engine code is
                // forwarded unchanged, so callers can receive both VoIPConstant codes and raw
                // engine codes.
                loginCallBack.onLoginSuccess();
            } else if (ret == -1) {
                // login already
                loginCallBack.onLoginFailed(VoIPConstant.VOIP_INIT_FAIL);
            } else {
                loginCallBack.onLoginFailed(ret);
            }
        }
    }

    /**
     * 添加来电监听的回调
     * 
     * @param mVoIpReceiveCall
     *            :被叫回调接口
     */
    public void addInComingCallListener(final VoIPInComingCallListener mVoIpReceiveCall) {
        // Null is rejected here, whereas removeCallStateListener passes its argument through
        // unchecked.
        if (mVoIpReceiveCall == null) {
            throw new NullPointerException("回调接口不能为null");
        }
        VoIPEngine.getInstance().setVoIPReceiveCallCallBack(mVoIpReceiveCall);
    }

    /**
     * 添加通话状态监听的回调
     * 
     * @param callBack
     *            :通话状态回调接口
     */
    public void addCallStateListener(final VoIPCallStateCallBack callBack) {
        if (callBack == null) {
            throw new NullPointerException("回调接口不能为null");
        }
        VoIPEngine.getInstance().addVoIPCallStateCallBack(callBack);
    }

    /**
     * 移除通话状态监听的回调
     * 
     * @param callBack
     *            :通话状态回调接口
     */

    public void removeCallStateListener(final VoIPCallStateCallBack callBack) {

        // No null check: whatever is passed, null included, goes straight to the engine.
        VoIPEngine.getInstance().removeCallStateListener(callBack);
    }

    /**
     * 拒绝对方切换为视频的请求
     *
     * @param session
     */
    public void refuseToVideo(int session) {
        sLogger.i("refuseToVideo,session:" + session);
        VoIPEngine.getInstance().refuseSwitchToVideo(session);

    }

    /**
     * 同意对方切换为视频的请求
     *
     * @param session
     */
    public void agreeToVideo(int session) {
        sLogger.e("agreeToVideo");
        VoIPEngine.getInstance().agreeSwitchToVideo(session);
    }

    /**
     * 请求将通话切换为视频
     * 
     */

    public void switchToVideo(final int session) {
        // The engine result is only logged, so callers get no status back. The same holds for
        // switchToAudio.
        int result = VoIPEngine.getInstance().switchToVideo(session);
        sLogger.i("switchToVideo,result:" + result);
    }

    /**
     * 请求将通话切换为语音
     * 
     */

    public void switchToAudio(final int session) {
        int result = VoIPEngine.getInstance().switchToAudio(session);
        sLogger.i("switchToAudio,result:" + result);
    }

    /**
     * 获得本地预览控件
     *
     * @return
     */
    public SurfaceView getLocalPreviewSurfaceView(int session) {
        return VoIPEngine.getInstance().getLocalCameraPreviewView(session);
    }

    /**
     * 获得远端Render frame渲染控件
     * 
     * @param index 渲染通道索引
     * @return
     */
    public SurfaceView getRemoteRenderSurfaceView(int session, int index) {
        return VoIPEngine.getInstance().getRemoteRenderView(session, index);
    }

    /**
     * 获得默认通道(0)的远端渲染View
     */
    public SurfaceView getRemoteRenderSurfaceView(int session) {
        // Shortcut for channel index 0 of the two-argument overload.
        return VoIPEngine.getInstance().getRemoteRenderView(session, 0);
    }

    public String getRemoteRenderSSRC(int session, int index){
        return VoIPEngine.getInstance().getRemoteRenderSSRC(session, index);
    }

    /**
     * @param cameraIndex 0 后置，1 前置
     */
    public int switchCameraDevice(int session, int cameraIndex) {

        // Only 0 (back) and 1 (front) are accepted. Any other index throws before the engine is
        // reached.
        if (cameraIndex != 0 && cameraIndex != 1) {
            throw new IllegalStateException("Illegal camera index " + cameraIndex
                    + " , only CameraInfo.CAMERA_FACING_BACK(0) or CameraInfo.CAMERA_FACING_FRONT(1)");
        }

        //0, back; 1, front
        return VoIPEngine.getInstance().switchCameraDevice(session, cameraIndex);
    }

    /**
     *设置前后置摄像头的视频分辨率
     */
    public int setCallVideoResolutionType(int nIndex, VoIP.CallType nCallType){
        // Maps index 0..3 to Basic, Standard, High and Super. For example, 2 sets High for the
        // given call type, while 5 or -1 returns -2 without touching the engine.
        int nRet;

        if(nIndex < 0 || nIndex > 3) {
            nRet = -2;
        } else {
            // This starting value is overwritten in every branch below.
            VoIPEngine.CamResolutionType nDefaultType = VoIPEngine.CamResolutionType.ResolutionTypeBasic;

            if(nIndex == 0) {
                nDefaultType = VoIPEngine.CamResolutionType.ResolutionTypeBasic;
            } else if (1 == nIndex) {
                nDefaultType = VoIPEngine.CamResolutionType.ResolutionTypeStandard;
            } else if (2 == nIndex) {
                nDefaultType = VoIPEngine.CamResolutionType.ResolutionTypeHigh;
            } else {
                nDefaultType = VoIPEngine.CamResolutionType.ResolutionTypeSuper;
            }

            nRet = VoIPEngine.getInstance().setCameraResolutionDefaultType(nDefaultType, nCallType);
        }

        return nRet;
    }

    @Override
    public int callOut(String tel, int situationType, VoIPDialCallBack dialCallBack) {
        // Stays -1 when the number is rejected, in which case the engine is never called.
        int calloutResult = -1;
        // matches() requires the whole string to consist of '+', digits, letters or '_'.
        // "+8613800000000" passes, while "138 0000" with a space fails and yields error 1.
        if (!TextUtils.isEmpty(tel) && tel.matches("[+0-9A-Za-z_]*$")) {
            sLogger.e("voip call:" + StringUtils.getStringWithAppkey(tel) + ",type:" + situationType);
            calloutResult = VoIPEngine.getInstance().callOut(StringUtils.getStringWithAppkey(tel), situationType);

            if (calloutResult == 0 && dialCallBack != null) {
                dialCallBack.onHandleDialSuccess();
            } else {
                sLogger.w("call failed:" + StringUtils.getStringWithAppkey(tel) + ",reason:" + calloutResult);
                if (dialCallBack != null) {
                    // Error 2 means the engine was called and returned nonzero. Error 1, below,
                    // means the number was rejected before reaching the engine.
                    dialCallBack.onHandleDialError(2);
                }
            }

        } else {
            if (dialCallBack != null) {
                dialCallBack.onHandleDialError(1);
            }
        }
        return calloutResult;
    }

    /**
     * 恢复已暂停的通话
     *
     * @param session
     * @return
     */
    public int resumeCall(int session) {
        sLogger.i("resumeCall,session:" + session);
        return VoIPEngine.getInstance().resumeSession(session);
    }

    /**
     * 加入会议
     *
     * @param number
     * @param callType
     * @param VoIPDialCallBack
     */
    public void joinConference(String number, int callType, VoIPDialCallBack VoIPDialCallBack) {
        sLogger.i("joinConference,number:" + number + ",type:" + callType);
        // The callOut return value is discarded, so the outcome reaches the caller only through
        // the dial callback.
        callOut(number, callType, VoIPDialCallBack);
    }

    /**
     *
     * @param session
     * @return
     */
    @Override
    public int pickUpCall(int session) {
        int pickupResult = VoIPEngine.getInstance().pickup(session);
        sLogger.d("pickup result :" + pickupResult + ",session:" + session);
        return  pickupResult;
    }

    /**
     * 本端mute
     *
     * @param session
     * @param isMute
     */
    @Override
    public void setInputMute(int session, boolean isMute) {
        sLogger.e("setInputMute,session:" + session + ",ismute:" + isMute);
        VoIPEngine.getInstance().setInputMute(session, isMute);
    }

    /**
     * 本端mute
     *
     * @param isMute
     *
     */
    @Override
    public void setInputMute(boolean isMute) {
        sLogger.e("setInputMute:" + isMute);
        VoIPEngine.getInstance().setInputMute(isMute);
    }

    @Override
    public void setOutputMute(int session, boolean isMute) {
        sLogger.e("setOutMute,session:" + session + ",ismute:" + isMute);
        VoIPEngine.getInstance().setOutputMute(session, isMute);
    }

    @Override
    public void setOutputMute(boolean isMute) {
        sLogger.e("setOutputMute:" + isMute);
        VoIPEngine.getInstance().setOutputMute(isMute);
    }

    /**
     * 结束当前通话
     * 
     * @param session
     */
    @Override
    public void hangUpCall(int session) {
        // The hangup result is only logged, and nothing is returned to the caller.
        int handupResult = VoIPEngine.getInstance().hangup(session);
        sLogger.i("hangUpCall done ，session is :"+session+" ,result:"
                +handupResult);
    }

    /**
     * change VoIPEngine voice mode，mode = 0 default
     * @param enable true or false
     * @param mode default 0
     * @return 0 success
     */
    public int SetVoiceChangeStatus(boolean enable, int mode) {
        sLogger.d("SetVoiceChangeStatus, enable:" +enable+" ,mode:"+mode);
        return  VoIPEngine.getInstance().SetVoiceChangeStatus(enable, mode);
    }

    /**
     * 退到后台后暂停声音
     */
    @Deprecated
    public void pauseVoiceEngine() {
        // Only logs; no engine call is made. resumeVoiceEngine below behaves the same way.
        sLogger.i("pauseVoiceEngine incomplete");
    }

    /**
     * 退到前台，打开声音
     */
    @Deprecated
    public void resumeVoiceEngine() {
        sLogger.i("resumeVoiceEngine incomplete");
    }

    /**
     * clear() runs first, then deregistration, then engine disposal, so dlLogout reaches the
     * engine before dispose.
     */
    public void destroy() {
        sLogger.e("destroy");
        clear();
        if (mAppContext != null) {
        }
        dlLogout();
        VoIPEngine.getInstance().dispose();
    }

    private void clear() {
        // The counterpart of the RegisterUtil.init(false) call made in init.
        RegisterUtil.init(true);
        if (mNetworkMonitor != null) {
            mNetworkMonitor.destory();
            mNetworkMonitor = null;
        }
        // Conference event state is destroyed here, which happens on every doLogin as well as on
        // destroy.
        ConferenceEventManager.getInstance().destroy();
    }

    /**
     * Used by doLogin to reset state before a new login. Beyond clear(), it does nothing.
     */
    private void release() {
        clear();
        if (mAppContext != null) {
        }
    }

    @Override
    public void createInstantConference(VoIPInstantConferenceCallBack callBack, int callType, String subject,
            List<String> memberList) {
        sLogger.e("createInstantConference");
        // Passes 3 and a start value of "0". Reservations instead pass 2 and a validated date
        // string.
        ConferenceUtil.createConference(callBack, callType, 3, subject, memberList, "0", null);
    }

    @Override
    public void createReservationConference(VoIPReservationConferenceCallBack callBack, int callType, String subject,
            List<String> memberList, Map<String, Integer> attributes, int minutes) {
        // 是否有预约时间
        if (attributes != null && attributes.size() > 0) {
            // All five keys must be present. A missing key unboxes null and throws
            // NullPointerException instead of reaching onError.
            int year = attributes.get("year");
            int month = attributes.get("month");
            int day = attributes.get("day");
            int hour = attributes.get("hour");
            int minute = attributes.get("minute");
            // 不能超过限制的时间
            if (year >= 2037) {
                callBack.onError("预约年份不能是2037年或之后");
            } else {
                // Each field goes through StringUtils.single2Double and is joined in the form
                // "year-month-day hour:minute".
                String startTime = StringUtils.single2Double(year) + "-" + StringUtils.single2Double(month) + "-"
                        + StringUtils.single2Double(day) + " " + StringUtils.single2Double(hour) + ":"
                        + StringUtils.single2Double(minute);

                String datestring;

                // 校验年月日时分的合法性
                if ((datestring = StringUtils.checkValidDate(startTime)) == null) {
                    callBack.onError("输入map中年月日时分属性值有误");
                } else {
                    sLogger.e("createReservationConference");
                    ConferenceUtil.createConference(callBack, callType, 2, subject, memberList, datestring, minutes,
                            null);
                }
            }
        } else {
            // A null or empty map gets this error, and no conference request is sent.
            callBack.onError("输入map年月日时分属性值为空");
        }
    }

    @Override
    public synchronized void sendDTMF(int session, int keyCode) {
        // Only KEYCODE_0 through KEYCODE_9, STAR and POUND are accepted. They are converted with
        // ConferenceUtil.converToAscii before reaching the engine, and any other code is only
        // logged. synchronized makes concurrent sends run one at a time.
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || keyCode == KeyEvent.KEYCODE_STAR
                || keyCode == KeyEvent.KEYCODE_POUND) {
            int result_code = ConferenceUtil.converToAscii(keyCode);
            VoIPEngine.getInstance().sendDTMF(session,result_code);
        } else {
            sLogger.e("keyCode is incorrect");
        }
    }

    /**
     * 查询会议状态
     * 
     * @param conference_accessCode
     *            会议接入码
     * @param callBack
     *            QueryConferenceStatusBack
     */
    public void queryConferenceStatus(String conference_accessCode, QueryConferenceStatusBack callBack) {
        // Both arguments are required. An empty access code or a null callback throws
        // IllegalArgumentException.
        if (TextUtils.isEmpty(conference_accessCode) || callBack == null) {
            throw new IllegalArgumentException("param is illegalArgument ");
        }
        ConferenceUtil.queryConferenceStatus(callBack, conference_accessCode);
    }

    /**
     * 会议成员更新监听，添加/移除/点名成员 ，结果都在此回调
     * 
     * @param callBack
     */
    public void addConferenceUpdateListener(VoIP.OnMemberUpdatedListener callBack) {
        ConferenceEventManager.getInstance().addConferenceUpdateListener(callBack);
    }

    /**
     * 会议结束
     * 
     * @param callBack
     */
    public void setConferenceEndListener(VoIP.OnConferenceEndListener callBack) {
        ConferenceEventManager.getInstance().setConferenceEndListener(callBack);
    }

    /**
     * 会议状态变化监听
     *
     * @param callback
     */
    public int addConferenceStateListener(VoIPConferenceStateCallBack callback){
        // Always returns 0, whereas removeConferenceStateListener returns the engine's result.
        int ret = 0;
        VoIPEngine.getInstance().addConferenceStateListener(callback);
        return ret;
    }

    /**
     * 会议状态变化监听
     *
     * @param callback
     */
    public int removeConferenceStateListener(VoIPConferenceStateCallBack callback){
        return VoIPEngine.getInstance().removeConferenceStateListener(callback);
    }

    /**
     * 添加会议服务器连接状态监听
     */
    public void addServerConnectListener(VoIPServerConnectListener callback){
        VoIPEngine.getInstance().addServerConnectListener(callback);
    }

    /**
     * 移除会议服务器连接状态监听
     */
    public void removeServerConnectListener(VoIPServerConnectListener callBack){
        VoIPEngine.getInstance().removeServerConnectListener(callBack);
    }


    /**
     * 取消监听
     * 
     * @param callBack
     */
    public void removeConferenceUpdateListener(VoIP.OnMemberUpdatedListener callBack) {
        ConferenceEventManager.getInstance().removeConferenceUpdateListener(callBack);
    }

    /**
     * 添加成员
     * 
     * @param conference_id
     *            conferenceNumber
     * @param memberNumbers
     *            手机号码
     * @param callBack
     */
    public void inviteMembersToConference(long conference_id, List<String> memberNumbers, VoIP.CallBack callBack) {
        sLogger.e("inviteMembersToConference");
        ConferenceUtil.inviteMembersToConference(conference_id, memberNumbers, callBack);
    }

    /**
     * 踢人
     * 
     * @param conference_id
     *            会议ID
     * @param memberNumber
     *            被踢人的普通手机号
     * @param callBack
     */
    public void kickMemberFromConference(long conference_id, String memberNumber, VoIP.CallBack callBack) {
        sLogger.e("kickMemberFromConference");
        ConferenceUtil.kickMemberFromConference(conference_id, memberNumber, callBack);
    }

    /**
     * 设置token
     * 
     * @param token
     */
    public void setToken(String token) {
        sLogger.e("setToken");
        VoIPConfig.setToken(token);
    }

    /**
     * 传入外部采集的视频数据
     *
     * @param session
     * @param format
     * @param data
     * @param srcWidth
     * @param srcHeight
     * @param width
     * @param height
     * @return  always 0
     */
    public int OnExternalCaptureData(int session, int format, ByteBuffer data, int srcWidth, int srcHeight, int width,
                               int height) {
        // The engine's outcome is not inspected, so the return is 0 whatever happens to the frame.
        VoIPEngine.getInstance().onExternalCaptureData(session, format, data, srcWidth, srcHeight, width, height);
        return 0;
    }

    /**
     * The only writer of mOngoing.
     */
    public void setCallState(boolean isCalling){
        mOngoing = isCalling;
    }

    public boolean getCallState(){
        return mOngoing;
    }

}
