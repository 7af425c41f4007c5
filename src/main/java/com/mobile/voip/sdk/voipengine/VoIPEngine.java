/*
 * Implements a process-wide VoIP engine: it forwards calls, media and camera requests to a
 * NativeEngineInterface and turns JSON signaling text from the native layer into session state
 * changes and listener callbacks. The app calls init first and then register2Server. The login
 * reply that arrives through onSignalingMsg sets the flag that callOut requires. Each call is
 * tracked as a CallSession in mCallSessionList_, keyed by its native sequence number and guarded
 * by mCallSessionLock_. Video sessions bind their SurfaceViews to the native session when they are
 * created, picked up or resumed. Inbound signaling moves each session through numeric call states,
 * which onCallStateChanged and notifyObservers map onto VoIPCallStateCallBack methods.
 */
package com.mobile.voip.sdk.voipengine;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.api.utils.VoIPServerConnectListener;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPCallStateCallBack;
import com.mobile.voip.sdk.callback.VoIPConferenceStateCallBack;
import com.mobile.voip.sdk.callback.VoIPInComingCallListener;
import com.mobile.voip.sdk.callback.VoIPMsgCallBack;
import com.mobile.voip.sdk.config.VoIPConfig;
import com.mobile.voip.sdk.mediaengine.VideoCodecInst;
import com.mobile.voip.sdk.model.AccountSave;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 语音引擎，整个VoIP的底层，与JNI和so交互，提供VoIP相关的底层所有功能接口
 *
 */
public class VoIPEngine implements VideoObserver, SignalingObserver {

    /**
     * Values of callerStatus that go with state 13 (media update): 1 means the peer wants to move
     * to video and 0 to audio; notifyObservers raises onReceiveCallSwitch only for the video
     * value.
     */
    public static final int CALL_SWITCH_FOLLOWING_STATE_AUDIO_ = 0;
    public static final int CALL_SWITCH_FOLLOWING_STATE_VIDEO_ = 1;

    /**
     * One shared logger for every instance; the same tag appears in every engine log line.
     */
    private static final MyLogger logger_ = MyLogger.getLogger("VoIPEngine");

    /**
     * Volatile, so that the double-checked locking in getInstance never hands another thread a
     * partly built engine.
     */
    private static volatile VoIPEngine Engine_ = null;
    private NativeEngineInterface nativeEngineinterface_;

    private Context context_;
    /**
     * Holds three decoder slots that the constructor allocates and nothing in this class fills.
     */
    private MediaCodecVideoDecoder[] externalCodec_;
    private boolean isCameraAvailable_;
    private boolean useFrontCamera_;
    private RenderWindowType renderWindowType_;

    /**
     * These six fields hold the latest rates and the incoming size reported through the
     * VideoObserver callbacks; sendReceiveState formats them on demand.
     */
    private int inFps_;
    private int inKbps_;
    private int outFps_;
    private int outKbps_;
    private int inWidth_;
    private int inHeight_;


    /**
     * Upper bound for session numbers in ring, answer, hangup and message signaling; a session of
     * 10 or more is ignored and its handler returns false.
     */
    private static final int MaxSessionNumber_ = 10;
    /**
     * Number of remote video channels bound for a conference session; set to 6 in the constructor
     * and passed into each CallSession that callOut and pickup create.
     */
    private int iCurrentRecvVideoChannel_;

    /**
     * Chosen rendering mode; the constructor sets Surface, and nothing else in this class changes
     * it.
     */
    public enum RenderWindowType {
        RenderWindowTypeSurface,
        RenderWindowTypeOpenGL,
    }

    private boolean Init_;


    /**
     * Reasons for a connection failure; the ordinal is what listeners receive, so onLoginFailed
     * gets 7 for ConnectionFail_AuthFail, and reordering the constants changes the numbers
     * reported.
     */
    public enum ConnectionFailReason {
        ConnectionFail_Unknown,
        ConnectionFail_GetLocalIP,
        ConnectionFail_RecvError,
        ConnectionFail_RecvLenZero,
        ConnectionFail_NewSocket,
        ConnectionFail_Connect,
        ConnectionFail_SendError,
        ConnectionFail_AuthFail,
    }


    /**
     * Builds all lists and the session lock up front, so listener registration and the signaling
     * handlers never meet a null list, even before init runs.
     */
    public VoIPEngine() {
        Init_ = false;

        useFrontCamera_ = true;
        isCameraAvailable_ = true;
        nativeEngineinterface_ = null;
        externalCodec_ = new MediaCodecVideoDecoder[3];
        signalingMsgObservers_ = new ArrayList<SignalingObserver>();
        voipEventListener_ = new ArrayList<VoIPMsgCallBack>();
        conferenceStateListener_ = new ArrayList<VoIPConferenceStateCallBack>();
        serverConnectListener_ = new ArrayList<VoIPServerConnectListener>();
        renderWindowType_ = RenderWindowType.RenderWindowTypeSurface;

        mInComingCallListener_ = null;
        mCallBackList_ = new ArrayList<VoIPCallStateCallBack>();
        mCallSessionLock_ = new ReentrantLock();
        mCallSessionList_ = new ArrayList<CallSession>();
        bAlowOnlyOneCallAnswerd_ = true;

        iCurrentRecvVideoChannel_ = 6;//会议时接收的远端视频路数，目前固定为6路

    }

    /**
     * Lazily creates the singleton with double-checked locking: the unsynchronized check keeps
     * later calls cheap, and the second check inside the class lock stops two racing threads from
     * each building an engine.
     */
    public static VoIPEngine getInstance() {
        if (Engine_ == null) {
            synchronized (VoIPEngine.class) {
                if (Engine_ == null) {
                    logger_.w("new VoIPEngine()");
                    Engine_ = new VoIPEngine();
                }
            }
        }

        return Engine_;
    }


    /**
     * Creates the native engine once and reuses it on later calls; each call sets Init_ again from
     * the Create result, and most public methods check that flag before they touch native code.
     */
    public boolean init(Context context) {
        Init_ = false;

        logger_.i("voip engine, init");
        context_ = context;

        if (nativeEngineinterface_ == null) {
            nativeEngineinterface_ = new NativeEngineInterface();
        }
        // A nonzero result is only logged here; the trace file and signaling observer are still
        // set, but Init_ ends up false, so guarded methods return -1.
        int RetValue = nativeEngineinterface_.Create(context);
        if (RetValue != 0) {
            logger_.e("VoiceEngine, init, nativeEngine faild to create");


        }

        // Trace output goes to trace.txt at the root of external storage, and the false flag is
        // passed through to the native SetTraceFile call unchanged.
        String traceFileName = Environment.getExternalStorageDirectory() + "/trace.txt";
        nativeEngineinterface_.SetTraceFile(traceFileName, false);
        // Registers this engine for native signaling; every signaling string then reaches
        // onSignalingMsg, which drives login, call and conference state.
        nativeEngineinterface_.RegisterSignalingObserver(this);


        // Init_ is true only for a zero create result, e.g. RetValue 0 gives true and RetValue 5
        // gives false.
        Init_ = (RetValue == 0);
        return (RetValue == 0) ? true : false;
    }

    /**
     * Returns -1 when the engine is not initialized, otherwise the native register result; login
     * success or failure comes later as a "login" signaling message, not through this return
     * value.
     */
    public int register2Server(String serverAddr, int serverPort, String username, String password) {

        logger_.d("Register2Server"
                + ", server:" + serverAddr
                + ",port:" + serverPort
                + ",user:" + username);

        int RetValue = 0;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("Register2Server, not inited");
            RetValue = -1;
        } else {
            RetValue = nativeEngineinterface_.RegisterUserToServer(serverAddr, serverPort, username, password);
        }

        return RetValue;
    }

    /**
     * Returns false only when the engine is not initialized; the native deregister result is not
     * checked, so any call on an initialized engine returns true.
     */
    public boolean deregisterUserFromServer() {

        boolean bRet = true;
        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("deregisterUserFromServer, not inited");
            bRet = false;
        } else {
            nativeEngineinterface_.DeregisterUserFromServer();
        }
        return bRet;
    }

    /**
     * Starts an outgoing call: it takes a free session number from native code, records a
     * CallSession in state 1, binds its video views by call type, and only then asks native code
     * to dial. Returns -1 when not initialized, -2 before a successful login, otherwise the native
     * Callout result.
     */
    public int callOut(String calleeNumber, int callType) {

        logger_.d("CallOut"
                + ", number:" + calleeNumber
                + ",type:" + callType);

        int RetValue;
        int CallSession;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("CallOut, not inited");
            RetValue = -1;
        } else {
            // bUserLoginSucceed_ is set only by a successful "login" message and cleared by a
            // failed login or a lost server connection, so calls fail fast with -2 until the login
            // completes.
            if (!bUserLoginSucceed_) {
                logger_.e("CallOut, not login");
                RetValue = -2;
            } else {

                useFrontCamera_ = true;

                // The lock covers the lookup, the stale-entry removal and the list insert, so a
                // signaling thread cannot see the session half built.
                mCallSessionLock_.lock();
                //最大同时支持10路通话
                CallSession = nativeEngineinterface_.GetAvailableSessionSeq();
                // Drops any leftover entry with the same sequence number; native code reuses
                // numbers, and without this removal two sessions could share a key and later
                // lookups would hit the old one.
                for (int i = 0; i < mCallSessionList_.size(); i++) {
                    final CallSession call = mCallSessionList_.get(i);
                    if (call.getCallSeq() == CallSession) {
                        mCallSessionList_.remove(call);
                    }
                }
                VoIP.CallType mCallType = VoIP.CallType.fromInt(callType);
                //针对不同类型的通话，绑定不同session到surfaceview
                CallSession call = new CallSession(CallSession, mCallType, calleeNumber, context_, iCurrentRecvVideoChannel_);
                // State 1 is the proceeding state that onCallStateChanged logs as dialing out; the
                // answer handler later moves it to 3.
                call.setCallState(1);
                mCallSessionList_.add(call);
                // A 1v1 video call binds one local preview and remote channel 0; a video
                // conference binds the preview and all iCurrentRecvVideoChannel_ remote channels
                // (0 to 5); audio types bind no views.
                if (VoIP.CallType.CALLTYPE_1V1_VIDEO == mCallType) {
                    nativeEngineinterface_.SetLocalCameraRendererWindow(CallSession, call.getLocalPreviewSurfaceView());
                    logger_.i("callOut,local:" + call.getLocalPreviewSurfaceView().toString());

                    nativeEngineinterface_.SetRendererWindow(CallSession, 0, call.getRemoteRenderSurfaceView(0));
                    logger_.i("callOut,remote:" + call.getRemoteRenderSurfaceView(0));

                } else if (VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO == mCallType) {
                    //bind surfaceview with native callsession
                    nativeEngineinterface_.SetLocalCameraRendererWindow(CallSession, call.getLocalPreviewSurfaceView());
                    logger_.i("callOut,local:" + call.getLocalPreviewSurfaceView().toString());
                    for (int i = 0; i < iCurrentRecvVideoChannel_; ++i) {
                        nativeEngineinterface_.SetRendererWindow(CallSession, i, call.getRemoteRenderSurfaceView(i));
                        logger_.i("callOut,remote:" + i + ",sv:" + call.getLocalPreviewSurfaceView().toString());
                    }
                }


                // The lock is released before the native Callout so that signaling for this
                // session, which takes the same lock, can run while native code dials.
                mCallSessionLock_.unlock();

                RetValue = nativeEngineinterface_.Callout(CallSession, calleeNumber, callType);

            }
        }

        return RetValue;
    }

    /**
     * Answers session CallSession: it can first hang up the other active sessions, then rebuilds
     * the stored session with views bound for its video type, and finally calls native Pickup.
     * Returns -1 when not initialized, otherwise the native result.
     */
    public int pickup(int CallSession) {

        int RetValue = 0;
        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("Pickup, not inited");
            RetValue = -1;
        } else {
            useFrontCamera_ = true;

            // With the flag set, which the constructor does, every other session not in state 0 is
            // hung up; the private hangup only signals native code and leaves the list as it is,
            // so this index loop does not shift.
            if (bAlowOnlyOneCallAnswerd_) {
                //自动挂断其它所有通话
                mCallSessionLock_.lock();
                for (int i = 0; i < mCallSessionList_.size(); i++) {
                    final CallSession call = mCallSessionList_.get(i);
                    if (call.getCallSeq() != CallSession && call.getCallState() != 0) {
                        hangup(call);
                    }
                }
                mCallSessionLock_.unlock();
            }

            // The invite handler stored the incoming session without views, so here it is replaced
            // by a CallSession built with the context and channel count, which creates the views
            // that are then bound to native code.
            mCallSessionLock_.lock();

            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallSeq() == CallSession) {
                    mCallSessionList_.remove(call);

                    // The new entry copies the sequence, call type and number from the old one;
                    // other fields, such as the call state, are not carried over.
                    final CallSession calleeCall = new CallSession(call.getCallSeq(), call.getCallType(), call.getCalleeNumber(), context_, iCurrentRecvVideoChannel_);
                    mCallSessionList_.add(calleeCall);
                    if (VoIP.CallType.CALLTYPE_1V1_VIDEO == calleeCall.getCallType()) {
                        nativeEngineinterface_.SetLocalCameraRendererWindow(CallSession, calleeCall.getLocalPreviewSurfaceView());
                        nativeEngineinterface_.SetRendererWindow(CallSession, 0, calleeCall.getRemoteRenderSurfaceView(0));

                    } else if (VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO == calleeCall.getCallType()) {
                        nativeEngineinterface_.SetLocalCameraRendererWindow(CallSession, calleeCall.getLocalPreviewSurfaceView());
                        logger_.i("pickup,local:" + calleeCall.getLocalPreviewSurfaceView().toString());
                        for (int iter = 0; iter < iCurrentRecvVideoChannel_; ++iter) {
                            nativeEngineinterface_.SetRendererWindow(CallSession, iter, calleeCall.getRemoteRenderSurfaceView(iter));
                            logger_.i("pickup,remote:" + iter + ",sv:" + calleeCall.getLocalPreviewSurfaceView().toString());
                        }
                    }
                    break;
                }
            }
            mCallSessionLock_.unlock();
            useFrontCamera_ = true;

            // Native Pickup runs after the views are bound, so video from the answered call has
            // render targets as soon as media starts.
            RetValue = nativeEngineinterface_.Pickup(CallSession);
        }

        return RetValue;
    }

    /**
     * Sends the native hangup for one session and leaves mCallSessionList_ unchanged; pickup
     * relies on that while it walks the list.
     */
    private int hangup(final CallSession call) {
        int RetValue = 0;
        if(!Init_ || nativeEngineinterface_ == null) {
            logger_.e("Hangup, not inited");
            RetValue = -1;
        }
        else {
            RetValue = nativeEngineinterface_.Hangup(call.getCallSeq());
        }

        return RetValue;
    }


    /**
     * 挂断指定会话，并将其从会话列表中移除
     *
     * @param CallSession 会话序号
     * @return native返回值，未初始化时为-1
     */
    public int hangup(int CallSession) {
        int RetValue = 0;
        if(!Init_ || nativeEngineinterface_ == null) {
            logger_.e("Hangup, not inited");
            RetValue = -1;
        }
        else {
            RetValue = nativeEngineinterface_.Hangup(CallSession);

            // After the native hangup, every list entry with this sequence is removed under the
            // session lock; the native result is returned whether or not an entry matched.
            mCallSessionLock_.lock();
            logger_.e("Hangup, callsesion size:" + mCallSessionList_.size());
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallSeq() == CallSession) {
                    mCallSessionList_.remove(call);
                }
            }
            mCallSessionLock_.unlock();
        }

        return RetValue;
    }


    /**
     * Rebuilds the stored session with fresh views and binds them again to the native session,
     * then returns 0; it returns -1 when no session has this number.
     */
    public int resumeSession(int CallSession) {

        int RetValue = -1;
        logger_.e("test resumeSession, session:" + CallSession);

        mCallSessionLock_.lock();
        for (int i = 0; i < mCallSessionList_.size(); i++) {
            final CallSession call = mCallSessionList_.get(i);
            if (call.getCallSeq() == CallSession) {
                logger_.e("test resumeSession, find the right session:" + CallSession);
                RetValue = 0;
                // The new session keeps the old one's received-channel count; setCallState then
                // copies the state over, since the constructor does not take it.
                final CallSession CallSessionNew = new CallSession(CallSession, call.getCallType(), call.getCalleeNumber(), context_, call.getVideoRecvChnlNum());

                mCallSessionList_.remove(call);
                mCallSessionList_.add(CallSessionNew);
                CallSessionNew.setCallState(call.getCallState());


                if (VoIP.CallType.CALLTYPE_1V1_VIDEO == CallSessionNew.getCallType()) {
                    nativeEngineinterface_.SetLocalCameraRendererWindow(CallSession, CallSessionNew.getLocalPreviewSurfaceView());
                    nativeEngineinterface_.SetRendererWindow(CallSession, 0, CallSessionNew.getRemoteRenderSurfaceView(0));
                } else if (VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO == CallSessionNew.getCallType()) {
                    nativeEngineinterface_.SetLocalCameraRendererWindow(CallSession, CallSessionNew.getLocalPreviewSurfaceView());
                    // For conferences each channel is bound again and any known remote SSRC is
                    // copied, so getRemoteRenderSSRC answers for the new views as it did before.
                    for (int iter = 0; iter < iCurrentRecvVideoChannel_; ++iter) {
                        nativeEngineinterface_.SetRendererWindow(CallSession, iter, CallSessionNew.getRemoteRenderSurfaceView(iter));
                        if ("" != call.getRemoteSSRC(iter)) {
                            CallSessionNew.setRemoteSSRC(iter, call.getRemoteSSRC(iter));
                        }
                    }
                }

                break;
            }
        }

        mCallSessionLock_.unlock();
        return RetValue;
    }


    /**
     * 返回指定会话、指定通道的远端渲染视图，找不到时返回null
     *
     * @param CallSession 会话序号
     * @param playId 通道
     * @return 远端渲染视图
     */
    public SurfaceView getRemoteRenderView(int CallSession, int playId) {
        SurfaceView sv = null;

        mCallSessionLock_.lock();
        for (int i = 0; i < mCallSessionList_.size(); i++) {
            final CallSession call = mCallSessionList_.get(i);
            logger_.e("test getRemoteRenderView, session:" + call.getCallSeq());

            if (call.getCallSeq() == CallSession) {
                // playId must lie in 0 to getVideoRecvChnlNum()-1, e.g. 0 to 5 for a conference
                // built with 6 channels; out-of-range ids log an error and return null.
                if (playId < 0 || playId >= call.getVideoRecvChnlNum()) {
                    logger_.e("test getRemoteRenderView, session:" + CallSession
                            + ", error channel:" + playId);
                    mCallSessionLock_.unlock();
                } else {
                    logger_.i("test getRemoteRenderView, session:" + CallSession
                            + ", channel:" + playId
                            + ", sv:" + call.getRemoteRenderSurfaceView(playId));

                    mCallSessionLock_.unlock();

                    // The view is read after the lock is released; the result is null for a bad
                    // channel or an unknown session.
                    sv = call.getRemoteRenderSurfaceView(playId);
                }
                return sv;
            }
        }
        mCallSessionLock_.unlock();
        logger_.e("test getRemoteRenderView, session:" + CallSession
                + ", channel:" + playId + ", can't get sv");
        return sv;
    }

    /**
     * 获取指定会话、通道的远端SSRC；通道无效时返回null，会话不存在时返回""
     *
     * @param CallSession 会话序号
     * @param channel 通道
     * @return 远端SSRC
     */
    public String getRemoteRenderSSRC(int CallSession, int channel) {
        mCallSessionLock_.lock();
        for (int i = 0; i < mCallSessionList_.size(); i++) {
            final CallSession call = mCallSessionList_.get(i);
            if (call.getCallSeq() == CallSession) {
                if (channel < 0 || channel >= call.getVideoRecvChnlNum()) {
                    logger_.e("test getRemoteRenderSSRC, session:" + CallSession
                            + ", error channel:" + channel);
                    mCallSessionLock_.unlock();
                    return null;
                } else {
                    logger_.i("test getRemoteRenderSSRC, session:" + CallSession
                            + ", channel:" + channel
                            + ", ssrc:" + call.getRemoteSSRC(channel));

                    mCallSessionLock_.unlock();

                    return call.getRemoteSSRC(channel);
                }
            }
        }
        mCallSessionLock_.unlock();
        logger_.e("test getRemoteRenderSSRC, session:" + CallSession
                + ", channel:" + channel + ", can't get sv");
        // An unknown session gives "" while a bad channel gives null, so callers can tell the two
        // cases apart.
        return "";
    }


    /**
     * Returns the stored preview view of the matching session, or null when no session has this
     * number; switchCameraDevice can replace that view, so callers should fetch it again after a
     * switch.
     */
    public SurfaceView getLocalCameraPreviewView(int CallSession) {

        mCallSessionLock_.lock();
        for (int i = 0; i < mCallSessionList_.size(); i++) {

            final CallSession call = mCallSessionList_.get(i);
            if (call.getCallSeq() == CallSession) {
                logger_.i("test getLocalCameraPreviewView, session:" + CallSession
                        + ", sv:" + call.getLocalPreviewSurfaceView());

                mCallSessionLock_.unlock();
                return call.getLocalPreviewSurfaceView();
            } else {
                continue;
            }
        }
        mCallSessionLock_.unlock();
        logger_.e("test getLocalCameraPreviewView, session:" + CallSession
                + ", can't get sv");
        return null;
    }

    private final List<VoIPMsgCallBack> voipEventListener_;

    /**
     * Adds the callback only if it is not already present, so one callback registered twice is
     * called once per message; always returns 0.
     */
    public int addMessageListener(VoIPMsgCallBack callback) {
        if (!voipEventListener_.contains(callback)) {
            voipEventListener_.add(callback);
        }
        return 0;
    }

    public int removeMessageListener(VoIPMsgCallBack callback) {

        voipEventListener_.remove(callback);

        return 0;
    }

    /**
     * signaling
     */
    private final List<SignalingObserver> signalingMsgObservers_;

    /**
     * Returns true when the observer is already present and does not add a duplicate.
     */
    public boolean registerSignalingOberver(SignalingObserver ob) {
        if (signalingMsgObservers_.contains(ob)) {
            return true;
        }
        return signalingMsgObservers_.add(ob);
    }

    public boolean deregisterSignalingObserver(SignalingObserver ob) {
        return (signalingMsgObservers_.remove(ob));
    }


    /**
     * Each constant's ordinal indexes MsgTypeString_, and onSignalingMsg maps a matched string
     * index back through MSGTYPE.values(), so both lists must keep the same order and length.
     */
    private enum MSGTYPE {
        MSGTYPE_LOGIN,
        MSGTYPE_INVITE,
        MSGTYPE_RING,
        MSGTYPE_ANSWER,
        MSGTYPE_GETCALLSESSION,
        MSGTYPE_REINVITE,
        MSGTYPE_HANGUP,
        MSGTYPE_HEARTBEAT,
        MSGTYPE_SERVER_CONNECT,
        MSGTYPE_MESSAGE,
        MSGTYPE_SSRC,
        MSGTYPE_CSRC,
    }
    private final int iTypeNumber_ = 11;
    /**
     * Keys searched for in the raw signaling text; order matters, since onSignalingMsg scans from
     * the last entry to the first and takes the first match.
     */
    private final String[] MsgTypeString_ = {
            "login",
            "invite",
            "ring",
            "answer",
            "get_call_session",
            "reinvite",
            "hangup",
            "heartbeat",
            "connect",
            "message",
            "ssrc",
            "csrc"};

    /**
     * Parses a login reply and reports it to every server connect listener; the result text
     * "success" sets bUserLoginSucceed_, and any other value sends onLoginFailed with the AuthFail
     * ordinal and clears the flag.
     */
    private boolean OnRecvSignalingMsg_Login(String msg) {

        boolean BRet = false;

        int offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_LOGIN.ordinal()]);
        if (offset >= 0) {
            Gson gson = new Gson();
            VoIPMsgLogin msgLogin = gson.fromJson(msg, VoIPMsgLogin.class);
            logger_.d("OnRecvSignalingMsg_Login,type=" + msgLogin.type
                    + ",result:" + msgLogin.result
                    + ",reason=" + msgLogin.reason);
            if (!msgLogin.result.equals("success")) {
                for (int i = 0; i < serverConnectListener_.size(); i++) {
                    VoIPServerConnectListener connectListener = serverConnectListener_.get(i);
                    connectListener.onLoginFailed(ConnectionFailReason.ConnectionFail_AuthFail.ordinal());
                }
                bUserLoginSucceed_ = false;
            } else {
                for (int i = 0; i < serverConnectListener_.size(); i++) {
                    VoIPServerConnectListener connectListener = serverConnectListener_.get(i);
                    connectListener.onLoginSucceed();
                }
                bUserLoginSucceed_ = true;
            }
            BRet = true;
        }

        return BRet;
    }

    /**
     * Handles an incoming call: it needs both "invite" and "session" in the text, replaces any
     * stored entry with the same session number, and hands the caller and call type to
     * handleInComingCall.
     */
    private boolean onRecvSignalingMsg_Invite(String msg) {
        int offset;
        boolean BRet = false;
        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_INVITE.ordinal()]);
        if (offset >= 0 && msg.indexOf("session") >= 0) {
            Gson gson = new Gson();
            VoIPMsgInvite msgInvie = gson.fromJson(msg, VoIPMsgInvite.class);
            logger_.d("OnRecvSignalingMsg_Invite"
                    + ", type=" + msgInvie.type
                    + ",session:" + msgInvie.session
                    + ",from=" + msgInvie.from
                    + ",display=" + msgInvie.display
                    + ",to=" + msgInvie.to
                    + ",callType=" + msgInvie.callType);

            mCallSessionLock_.lock();
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallSeq() == msgInvie.session) {
                    mCallSessionList_.remove(call);
                }
            }
            // Built without context or channel count, so this entry carries no views; pickup later
            // swaps it for a session that has views before it answers.
            final CallSession call = new CallSession(msgInvie.session, VoIP.CallType.fromInt(msgInvie.callType), msgInvie.from);

            mCallSessionList_.add(call);

            mCallSessionLock_.unlock();

            // Runs after the lock is released, so the incoming-call listener can call back into
            // pickup or hangup, which take the same lock, from any thread.
            handleInComingCall(msgInvie.session, msgInvie.from, msgInvie.callType);

            BRet = true;
        }

        return BRet;
    }

    /**
     * Turns a ring message into state 5 (alerting) when media is 0, or state 12 otherwise, which
     * observers get as onCallAlerting or onStopCallAlerting.
     */
    private boolean onRecvSignalingMsg_Ring(String msg) {
        int offset;
        boolean Bret = false;

        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_RING.ordinal()]);
        if (offset >= 0) {
            Gson gson = new Gson();
            logger_.d("OnRecvSignalingMsg_Ring,string:" + msg);
            VoIPMsgRing voIPMsgRing = gson.fromJson(msg, VoIPMsgRing.class);

            logger_.d("OnRecvSignalingMsg_Answer"
                    + ",type=" + voIPMsgRing.type
                    + ",session:" + voIPMsgRing.session
                    + ",from=" + voIPMsgRing.from
                    + ",display=" + voIPMsgRing.display
                    + ",to=" + voIPMsgRing.to
                    + ",media=" + voIPMsgRing.media);
            if (voIPMsgRing.session < MaxSessionNumber_) {
                mCallSessionLock_.lock();
                for (int i = 0; i < mCallSessionList_.size(); i++) {
                    final CallSession call = mCallSessionList_.get(i);
                    if (call.getCallSeq() == voIPMsgRing.session) {
                        if (voIPMsgRing.media == 0) {
                            // The previous state is passed as callerStatus before the new state is
                            // stored; onCallStateChanged reads it for state 4 in particular.
                            onCallStateChanged(5,
                                    call.getCallState(),
                                    voIPMsgRing.session, "");
                            call.setCallState(5);
                        } else {
                            onCallStateChanged(12,
                                    call.getCallState(),
                                    voIPMsgRing.session, "");
                            call.setCallState(12);
                        }

                        break;
                    }
                }
                mCallSessionLock_.unlock();
                Bret = true;
            }
        }

        return Bret;
    }

    /**
     * Handles an answer: outside a media switch it means the peer picked up (state 3); during a
     * switch (states 13 or 14) it carries the switch result, reported as state 17 with the
     * answered call type.
     */
    private boolean onRecvSignalingMsg_Answer(String msg) {
        int offset;
        boolean Bret = false;

        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_ANSWER.ordinal()]);
        if (offset >= 0) {
            Gson gson = new Gson();
            VoIPMsgAnswer voIPMsgAnswer = gson.fromJson(msg, VoIPMsgAnswer.class);

            logger_.d("OnRecvSignalingMsg_Answer"
                    + ",type=" + voIPMsgAnswer.type
                    + ",session:" + voIPMsgAnswer.session
                    + ",from=" + voIPMsgAnswer.from
                    + ",display=" + voIPMsgAnswer.display
                    + ",to=" + voIPMsgAnswer.to
                    + ",callType=" + voIPMsgAnswer.callType);

            if (voIPMsgAnswer.session < MaxSessionNumber_) {
                mCallSessionLock_.lock();
                for (int i = 0; i < mCallSessionList_.size(); i++) {
                    final CallSession call = mCallSessionList_.get(i);
                    if (call.getCallSeq() == voIPMsgAnswer.session) {
                        //不在媒体切换过程中，表示对方已接听
                        if (14 != call.getCallState()
                                && 13 != call.getCallState()) {
                            onCallStateChanged(3
                                    , call.getCallState()
                                    , voIPMsgAnswer.session, "");
                            call.setCallState(3);
                        }
                        //媒体切换过程中，表示切换结果
                        else {
                            // Here the state goes back to 3 before the notification, and the new
                            // call type goes out as callerStatus, e.g. callType 1 gives
                            // onCallReBuildResult(session, 1).
                            call.setCallState(3);
                            onCallStateChanged(17
                                    , voIPMsgAnswer.callType
                                    , voIPMsgAnswer.session, "");
                        }


                        break;
                    }
                }
                mCallSessionLock_.unlock();

                Bret = true;
            }
        }

        return Bret;
    }

    /**
     * Only recognizes the message type; nothing is parsed or changed.
     */
    private boolean onRecvSignalingMsg_GetCallSession(String msg) {
        int offset;

        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_GETCALLSESSION.ordinal()]);

        return offset >= 0;
    }

    /**
     * A reinvite is the peer asking for a media change; it is parsed with the invite layout,
     * reported as state 13 with the requested call type, and then stored as state 13 so the next
     * answer counts as a switch result.
     */
    private boolean onRecvSignalingMsg_Reinvite(String msg) {
        int offset;
        boolean Bret = false;

        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_REINVITE.ordinal()]);
        if (offset >= 0 && msg.indexOf("session") >= 0) {
            Gson gson = new Gson();
            VoIPMsgInvite voIPMsgInvite = gson.fromJson(msg, VoIPMsgInvite.class);

            logger_.d("onRecvSignalingMsg_Reinvite"
                    + ",type=" + voIPMsgInvite.type
                    + ",session:" + voIPMsgInvite.session
                    + ",from=" + voIPMsgInvite.from
                    + ",display=" + voIPMsgInvite.display
                    + ",to=" + voIPMsgInvite.to
                    + ",callType=" + voIPMsgInvite.callType);

            onCallStateChanged(13,
                    voIPMsgInvite.callType,
                    voIPMsgInvite.session, "");
            mCallSessionLock_.lock();
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallSeq() == voIPMsgInvite.session) {
                    call.setCallState(13);
                    break;
                }
            }
            mCallSessionLock_.unlock();

            Bret = true;
        }

        return Bret;
    }

    /**
     * Ends a session on a remote hangup: observers get state 0 along with the server reason, then
     * the entry is marked 0 and removed from the list.
     */
    private boolean onRecvSignalingMsg_Hangup(String msg) {
        int offset;
        boolean Bret = false;
        logger_.d("OnRecvSignalingMsg_Hangup,MSG:" + msg);
        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_HANGUP.ordinal()]);
        if (offset >= 0 && msg.indexOf("session") >= 0) {

            Gson gson = new Gson();
            VoIPMsgHangup hangUpMsg = gson.fromJson(msg, VoIPMsgHangup.class);

            logger_.d("OnRecvSignalingMsg_Hangup"
                    + ",type=" + hangUpMsg.type
                    + ",session:" + hangUpMsg.session
                    + ",rsult=" + hangUpMsg.result
                    + ",reason=" + hangUpMsg.reason);

            if (hangUpMsg.session < MaxSessionNumber_) {
                mCallSessionLock_.lock();
                for (int i = 0; i < mCallSessionList_.size(); i++) {
                    final CallSession call = mCallSessionList_.get(i);
                    if (call.getCallSeq() == hangUpMsg.session) {
                        // The reason goes on to notifyObservers, where "403" or "486" also raises
                        // onMakeCallFailed before onCallReleased.
                        onCallStateChanged(0,
                                call.getCallState(),
                                hangUpMsg.session,
                                hangUpMsg.reason);
                        call.setCallState(0);

                        mCallSessionList_.remove(call);

                        break;
                    }
                }
                mCallSessionLock_.unlock();

                Bret = true;
            }

        }

        return Bret;
    }

    /**
     * Like the session-query handler, this only recognizes the type and changes no state.
     */
    private boolean onRecvSignalingMsg_Heartbeat(String msg) {
        int offset;

        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_HEARTBEAT.ordinal()]);

        return offset >= 0;
    }

    /**
     * 会议结束、被踢、静音等状态回调
     */
    private final ReentrantLock lockConfStateListener_ = new ReentrantLock();
    /**
     * Guarded by lockConfStateListener_ for add, remove and each dispatch pass; unlike message
     * listeners, duplicates are not filtered.
     */
    private final
    List<VoIPConferenceStateCallBack> conferenceStateListener_;


    public int addConferenceStateListener(VoIPConferenceStateCallBack callback) {
        lockConfStateListener_.lock();
        conferenceStateListener_.add(callback);
        lockConfStateListener_.unlock();
        return 0;
    }

    public int removeConferenceStateListener(VoIPConferenceStateCallBack callback) {

        lockConfStateListener_.lock();
        conferenceStateListener_.remove(callback);
        lockConfStateListener_.unlock();
        return 0;
    }

    /**
     * Delivers an in-call message to every message listener and, when the content carries an
     * "&accessCode=" part, routes it to the conference listeners as a close, kickout, mute or
     * general update.
     */
    private boolean onRecvSignalingMsg_Message(String msg) {

        int offset;
        boolean BRet = false;

        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_MESSAGE.ordinal()]);
        if (offset >= 0) {
            Gson gson = new Gson();
            VoIPMsgMessage msgMessage = gson.fromJson(msg, VoIPMsgMessage.class);

            logger_.e("onRecvSignalingMsg_Message"
                    + ",type=" + msgMessage.type
                    + ",session:" + msgMessage.session
                    + ",from=" + msgMessage.from
                    + ",display=" + msgMessage.display
                    + ", to=" + msgMessage.to
                    + ", content:" + msgMessage.content);

            if (msgMessage.session < MaxSessionNumber_) {
                for (int i = 0; i < voipEventListener_.size(); i++) {

                    VoIPMsgCallBack callBack = voipEventListener_.get(i);
                    if (null != callBack) {
                        callBack.onEventCallBack(msgMessage);
                    }
                }

                // The text after the first "&accessCode=" becomes the conference id, e.g.
                // "event=x&accessCode=42" gives "42"; content without that marker reaches the
                // message listeners only and the method returns false.
                String[] split_content = msgMessage.content.split("&accessCode=");
                if (split_content.length > 1) {
                    String conferenceId = split_content[1];
                    lockConfStateListener_.lock();

                    for (int i = 0; i < conferenceStateListener_.size(); i++) {

                        VoIPConferenceStateCallBack vcCallBack = conferenceStateListener_.get(i);
                        if (null != vcCallBack) {
                            // Checks run in order, so content with both "meetclose" and "mute=" is
                            // reported only as closed.
                            if (msgMessage.content.indexOf("meetclose") >= 0) {
                                vcCallBack.onConferenceClosed(conferenceId);
                            } else if (msgMessage.content.indexOf("event=kickout") >= 0) {
                                // The actor is cut from the whole raw message between "tel=" and
                                // "&confid=", e.g. "tel=alice&confid=9" gives "alice", and the app
                                // key is removed from it.
                                String actor = msg.substring(
                                        msg.indexOf("tel=") + 4,
                                        msg.indexOf("&confid="));
                                vcCallBack.onConferenceKicked(conferenceId, actor.replace(VoIPConfig.appkey, ""));
                            } else if (msgMessage.content.indexOf("mute=") >= 0) {
                                // muted is true only when "mute=1" occurs in the content; "mute=0"
                                // reports false.
                                vcCallBack.onConferenceMuted(conferenceId, msgMessage.content.indexOf("mute=1") >= 0);
                            } else {
                                vcCallBack.onConferenceUpdated(msgMessage.content);
                            }
                        }
                    }
                    lockConfStateListener_.unlock();

                    BRet = true;
                }
            }
        }

        return BRet;
    }

    /**
     * 服务器连接状态监听
     */
    private List<VoIPServerConnectListener> serverConnectListener_;
    private boolean bServerConnected_ = false;
    private boolean bUserLoginSucceed_ = false;

    /**
     * Handles a server connection report: result 0 means connected, and any other value tells each
     * listener onDisConnected with the failure type and clears both the connection and login
     * flags, so callOut returns -2 until a new login succeeds.
     */
    private boolean onRecvSignalingMsg_ServerConnect(String msg) {

        int offset;
        boolean BRet = false;
        logger_.d("OnRecvSignalingMsg_ServerConnect,MSG:" + msg);
        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_SERVER_CONNECT.ordinal()]);
        if (offset >= 0) {
            Gson gson = new Gson();
            VoipMsgServerConnect serverConnect = gson.fromJson(msg, VoipMsgServerConnect.class);

            logger_.d("OnRecvSignalingMsg_ServerConnect"
                    + ",type=" + serverConnect.type
                    + ",connect:" + serverConnect.result
                    + ",reason=" + serverConnect.failedType);

            if (serverConnect.result != 0) { //0- succeed, else-failed
                if (null != serverConnectListener_) {
                    for (int i = 0; i < serverConnectListener_.size(); i++) {
                        VoIPServerConnectListener connectListener = serverConnectListener_.get(i);
                        connectListener.onDisConnected(serverConnect.failedType);
                    }
                }

                bServerConnected_ = false;
                bUserLoginSucceed_ = false;
            } else {
                if (null != serverConnectListener_) {
                    for (int i = 0; i < serverConnectListener_.size(); i++) {
                        VoIPServerConnectListener connectListener = serverConnectListener_.get(i);
                        connectListener.onConnectSucceed();
                    }
                }
                bServerConnected_ = true;
            }

            BRet = true;
        }

        return BRet;
    }

    /**
     * Records a remote SSRC for one channel: conference listeners are told first under their lock,
     * then the matching session stores it under the session lock; the two locks are never held
     * together.
     */
    private boolean onRecvSignalingMsg_SSRC(String msg) {
        boolean BRet;
        final int offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_SSRC.ordinal()]);
        if (offset < 0) {
            BRet = false;
        } else {
            Gson gson = new Gson();
            VoIPMsgSSRC ssrcMsg = gson.fromJson(msg, VoIPMsgSSRC.class);

            logger_.d("OnRecvSignalingMsg_SSRC"
                    + ",type=" + ssrcMsg.type
                    + ",session:" + ssrcMsg.session
                    + ",channel:" + ssrcMsg.channel
                    + ",ssrc=" + ssrcMsg.ssrc);
            //1> conference state listener
            lockConfStateListener_.lock();
            for (int i = 0; i < conferenceStateListener_.size(); i++) {
                VoIPConferenceStateCallBack vcCallBack = conferenceStateListener_.get(i);
                if (null != vcCallBack) {
                    vcCallBack.onConferenceSSRCChanged(ssrcMsg.channel, ssrcMsg.ssrc);
                }
            }
            lockConfStateListener_.unlock();

            //2> native callsession
            mCallSessionLock_.lock();
            // An SSRC for an unknown session still reaches the conference listeners but is not
            // stored anywhere.
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallSeq() == ssrcMsg.session) {
                    call.setRemoteSSRC(ssrcMsg.channel, ssrcMsg.ssrc);
                    logger_.d("OnRecvSignalingMsg_SSRC, set call ssrc, channel:" + ssrcMsg.channel + ",ssrc:%s" + ssrcMsg.ssrc);
                    break;
                }
            }
            mCallSessionLock_.unlock();

            BRet = true;
        }
        return BRet;
    }

    /**
     * 只解析并记录日志
     *
     * @param msg 信令消息
     * @return 是否为csrc消息
     */
    private boolean onRecvSignalingMsg_CSRC(String msg) {
        int offset;
        boolean BRet = false;

        offset = msg.indexOf(MsgTypeString_[MSGTYPE.MSGTYPE_CSRC.ordinal()]);
        if (offset < 0) {
            BRet = false;
        } else {
            Gson gson = new Gson();
            VoIPMsgCSRC csrcMsg = gson.fromJson(msg, VoIPMsgCSRC.class);

            logger_.d("OnRecvSignalingMsg_CSRC,type=" + csrcMsg.type + ",channel:" + csrcMsg.channel
                    + ",csrc:" + csrcMsg.csrc + ",added=" + csrcMsg.added);
            BRet = true;
        }
        return BRet;
    }

    @Override
    public void onSignalingMsg(String msg) {
        logger_.d("OnSignalingMsg," + msg);
        // The empty loop walks MsgTypeString_ from the last index down and stops at the first key
        // found after position 0; reverse order lets "reinvite" (index 5) win over "invite" (index
        // 1), which is a substring of it.
        int i;
        //从后往前匹配消息类型
        for (i = MsgTypeString_.length - 1; i >= 0 && msg.indexOf(MsgTypeString_[i], 0) <= 0; --i) {
        }
        // When the loop runs out, i is -1 and the message is only logged as unknown.
        if (i < 0) {
            logger_.e("OnSignalingMsg,can't find the right type of " + msg);
        } else {
            // The matched string index becomes the enum constant, e.g. i = 10 gives MSGTYPE_SSRC;
            // each handler then checks its own key again and parses the JSON.
            MSGTYPE type = MSGTYPE.values()[i];
            switch (type) {
                case MSGTYPE_LOGIN:
                    logger_.w("---------------->1");
                    OnRecvSignalingMsg_Login(msg);
                    break;
                case MSGTYPE_INVITE:
                    logger_.w("---------------->2");
                    onRecvSignalingMsg_Invite(msg);
                    break;
                case MSGTYPE_RING:
                    logger_.w("---------------->3");
                    onRecvSignalingMsg_Ring(msg);
                    break;
                case MSGTYPE_ANSWER:
                    logger_.w("----------------->4");
                    onRecvSignalingMsg_Answer(msg);
                    break;
                case MSGTYPE_GETCALLSESSION:
                    logger_.w("------------------>5");
                    onRecvSignalingMsg_GetCallSession(msg);
                    break;
                case MSGTYPE_REINVITE:
                    logger_.w("------------------->6");
                    onRecvSignalingMsg_Reinvite(msg);
                    break;
                case MSGTYPE_HANGUP:
                    logger_.w("------------------->7");
                    onRecvSignalingMsg_Hangup(msg);
                    break;
                case MSGTYPE_HEARTBEAT:
                    logger_.w("------------------->8");
                    onRecvSignalingMsg_Heartbeat(msg);
                    break;
                case MSGTYPE_SERVER_CONNECT:
                    logger_.w("------------------->9");
                    onRecvSignalingMsg_ServerConnect(msg);
                    break;
                case MSGTYPE_MESSAGE:
                    logger_.w("------------------->10");
                    onRecvSignalingMsg_Message(msg);
                    break;
                case MSGTYPE_SSRC:
                    logger_.w("------------------->11");
                    onRecvSignalingMsg_SSRC(msg);
                    break;
                case MSGTYPE_CSRC:
                    logger_.w("------------------->12");
                    onRecvSignalingMsg_CSRC(msg);
                    break;
                default:
                    break;
            }
        }
    }

    private void SendTelephoneEvent(int CallSession, int dtmfKey) {
    }

    /**
     * Mutes or unmutes the microphone of one session; nothing is sent when the number is unknown,
     * and the session keeps the flag it was given.
     */
    public void setInputMute(int CallSession, boolean mute) {

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("setInputMute, not inited");
        } else {
            mCallSessionLock_.lock();
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallSeq() == CallSession) {

                    final int RetValue = nativeEngineinterface_.SetInputMute(call.getCallSeq(), mute);
                    logger_.d("SetInputMute"
                            + ", session:" + call.getCallSeq()
                            + ",enable:" + mute
                            + ",ret:" + RetValue);

                    call.setInputMute(mute);

                    break;
                }
            }
            mCallSessionLock_.unlock();
        }
    }

    /**
     * Applies input mute to every session whose state is not 0 (released), and stops at neither
     * the first nor any later match.
     */
    public void setInputMute(boolean mute) {

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("setInputMute, not inited");
        } else {
            mCallSessionLock_.lock();
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallState() != 0) {

                    final int RetValue = nativeEngineinterface_.SetInputMute(call.getCallSeq(), mute);
                    logger_.d("SetInputMute"
                            + ", session:" + call.getCallSeq()
                            + ",enable:" + mute
                            + "ret:" + RetValue);

                    call.setInputMute(mute);
                }
            }
            mCallSessionLock_.unlock();
        }
    }

    /**
     * Per-session speaker mute; the native call gets the given number directly, but only after a
     * stored session with that number was found.
     */
    public void setOutputMute(int CallSession, boolean mute) {

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("setOutputMute, not inited");
        } else {
            mCallSessionLock_.lock();
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallSeq() == CallSession) {
                    final int RetValue = nativeEngineinterface_.SetOutputMute(CallSession, mute);
                    logger_.d("SetOutputMute"
                            + ", session:" + CallSession
                            + ",enable:" + mute
                            + "ret:" + RetValue);

                    call.setOutputMute(mute);

                    break;
                }
            }
            mCallSessionLock_.unlock();
        }
    }

    /**
     * Output mute for every session not in state 0, mirroring the all-sessions input mute.
     */
    public void setOutputMute(boolean mute) {

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("setOutputMute, not inited");
        } else {
            mCallSessionLock_.lock();
            for (int i = 0; i < mCallSessionList_.size(); i++) {
                final CallSession call = mCallSessionList_.get(i);
                if (call.getCallState() != 0) {
                    final int RetValue = nativeEngineinterface_.SetOutputMute(call.getCallSeq(), mute);
                    logger_.d("SetOutputMute"
                            + ", session:" + call.getCallSeq()
                            + ",enable:" + mute
                            + "ret:" + RetValue);

                    call.setOutputMute(mute);
                }
            }
            mCallSessionLock_.unlock();
        }
    }

    /**
     * Returns -1 when not initialized and -2 for a mode outside 0 to 3; otherwise the native
     * result, e.g. mode 2 goes through and mode 4 is rejected.
     */
    public int SetVoiceChangeStatus(boolean bEnable, int mode) {
        int RetValue = 0;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("SetVoiceChangeStatus, not inited");
            RetValue = -1;

        } else {
            if (mode >= 0 && mode <= 3) {
                RetValue = nativeEngineinterface_.SetVoiceChangeStatus(bEnable, mode);
            } else {
                logger_.e("SetVoiceChangeStatus, mode param is invalid!");
                RetValue = -2;
            }
        }

        return RetValue;
    }

    /**
     * The ordinal is what reaches native code through setCameraResolutionDefaultType (Basic 0 to
     * Super 3), so the order must match what the native side expects.
     */
    public enum CamResolutionType {
        ResolutionTypeBasic,
        ResolutionTypeStandard,
        ResolutionTypeHigh,
        ResolutionTypeSuper,
    }

    /**
     * Stored locally; setCamResolutionType changes only this field, while
     * setCameraResolutionDefaultType also tells native code.
     */
    private CamResolutionType camResolutionType_ = CamResolutionType.ResolutionTypeStandard;

    public CamResolutionType getResolutionType() {
        return camResolutionType_;
    }

    public void setCamResolutionType(CamResolutionType cRotationType) {
        camResolutionType_ = cRotationType;
        logger_.i("setCamResolutionType:" + cRotationType);
    }

    /**
     * True only when the device reports at least two cameras.
     */
    public boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }


    public boolean frontCameraIsSet() {
        return useFrontCamera_;
    }

    private void setDefaultCamera() {
        useFrontCamera_ = true;
    }

    /**
     * Builds a text summary from the latest stats; rates are divided by 1024 with integer
     * division, e.g. inKbps_ 204800 shows as 200, and loss is always shown as 0%.
     */
    public String sendReceiveState() {
        int loss = 0;
        String callStats = "fps in/out: " + inFps_ + "/" + outFps_
                + "\nkBps in/out: " + inKbps_ / 1024 + "/ " + outKbps_ / 1024
                + "\nresolution: " + inWidth_ + "x" + inHeight_
                + "\nloss: " + loss + "%";
        return callStats;
    }

    /**
     * Each rate callback overwrites the stored value, so sendReceiveState always shows the most
     * recent report.
     */
    @Override
    public void incomingRate(int videoChannel, int videoChannel1, int framerate, int bitrate) {
        inFps_ = framerate;
        inKbps_ = bitrate;
        newStats();
    }

    @Override
    public void incomingCodecChanged(int videoChannel, int videoChannel1, VideoCodecInst videoCodec) {

        inWidth_ = videoCodec.width();
        inHeight_ = videoCodec.height();
        // Width and height are read before dispose, since the codec object is released right
        // after.
        videoCodec.dispose();
        newStats();
    }

    @Override
    public void requestNewKeyFrame(int videoChannel, int videoChannel1) {
    }

    @Override
    public void outgoingRate(int videoChannel, int videoChannel1, int framerate, int bitrate) {
        outFps_ = framerate;
        outKbps_ = bitrate;
        newStats();
    }


    private void newStats() {
    }

    /**
     * Releases the native engine and nulls the reference, so guarded methods return -1 afterwards;
     * init builds a new native interface the next time it runs.
     */
    public void dispose() {
        logger_.e("dispose");

        if (nativeEngineinterface_ != null) {
            nativeEngineinterface_.Dispose();
            nativeEngineinterface_ = null;
        }
    }

    /**
     * Switches the camera of one session. Returns -1 when not initialized or with only one camera,
     * -2 if the camera is unavailable, -3 for an index other than 0 or 1, otherwise 0 without
     * checking the native results.
     */
    public int switchCameraDevice(int CallSession, int cameraIndex) {
        int RetValue = 0;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("switchCameraDevice, not inited");
            RetValue = -1;
        } else {
            logger_.d("----------->切换摄像头方法:" + cameraIndex + ",front:" + useFrontCamera_ + ",available:" + isCameraAvailable_);
            if (!isCameraAvailable_) {
                RetValue = -2;
            } else if (cameraIndex != 1 && cameraIndex != 0) {
                RetValue = -3;
            } else {
                logger_.e("switchCameraDevice,cameraIndex：" + cameraIndex);

                int nums = Camera.getNumberOfCameras();
                logger_.w("switchCameraDevice ,nums:" + nums);
                if (nums == 1) {
                    RetValue = -1;
                } else {

                    // The front-camera flag flips on every successful call whatever index is
                    // passed, so it is only right if callers alternate indexes.
                    useFrontCamera_ = !useFrontCamera_;


                    // Video sending is paused around the switch and the preview rebinding, then
                    // resumed, so frames are not sent while the capture device changes.
                    nativeEngineinterface_.PauseVideoSend(CallSession);

                    nativeEngineinterface_.SwitchCameraDevice(CallSession, cameraIndex);

                    //切换后重新绑定本地预览视图
                    mCallSessionLock_.lock();
                    for (int i = 0; i < mCallSessionList_.size(); i++) {
                        final CallSession call = mCallSessionList_.get(i);
                        if (call.getCallSeq() == CallSession) {
                            // The session makes a new preview view, which is bound to native code;
                            // views fetched earlier from getLocalCameraPreviewView are no longer
                            // the bound ones.
                            SurfaceView sv = call.renewLocalPreviewSurfaceview();
                            logger_.i("switchCameraDevice, sv:" + sv.toString());
                            nativeEngineinterface_.SetLocalCameraRendererWindow(CallSession, sv);
                            break;
                        }
                    }
                    mCallSessionLock_.unlock();

                    nativeEngineinterface_.ResumeVideoSend(CallSession);

                }
            }
        }
        return RetValue;
    }

    /**
     * Asks native code to change the call to audio; on success the session enters state 14 (switch
     * pending), so the next answer message is read as the switch result.
     */
    public int switchToAudio(int callSession) {
        int RetValue = 0;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("switchToAudio, not inited");
            RetValue = -1;
        } else {
            logger_.i("switchToAudio-to setVisibility(View.GONE)");

            RetValue = nativeEngineinterface_.SwitchToAudio(callSession);

            // A failed native request leaves the session state unchanged and returns the native
            // error code.
            if (0 == RetValue) {

                mCallSessionLock_.lock();
                for (int i = 0; i < mCallSessionList_.size(); i++) {
                    final CallSession call = mCallSessionList_.get(i);
                    if (call.getCallSeq() == callSession) {
                        call.setCallState(14);
                        break;
                    }
                }
                mCallSessionLock_.unlock();

            } else {
                logger_.e("failed to call native switchToAudio");
            }
        }

        return RetValue;
    }

    //change to video
    public int switchToVideo(int callSession) {
        int RetValue = 0;
        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("switchToVideo, not inited");
            RetValue = -1;
        } else {
            logger_.d("switchToVideo");
            // Same flow as switchToAudio: success marks state 14, and onRecvSignalingMsg_Answer
            // later reports the result as state 17.
            RetValue = nativeEngineinterface_.SwitchToVideo(callSession);
            if (RetValue == 0) {

                mCallSessionLock_.lock();
                for (int i = 0; i < mCallSessionList_.size(); i++) {
                    final CallSession call = mCallSessionList_.get(i);
                    if (call.getCallSeq() == callSession) {
                        call.setCallState(14);
                        break;
                    }
                }
                mCallSessionLock_.unlock();

            } else {
                logger_.e("failed to call native Switch2Video");
            }
        }
        return RetValue;
    }

    /**
     * Declines a peer's switch-to-video request; the native result is only logged, so the return
     * is 0 once initialized and -1 otherwise.
     */
    public int refuseSwitchToVideo(int CallSession) {
        int RetValue = -1;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("switchToVideo, not inited");
        } else {
            logger_.d("refuseSwitchToVideo");

            RetValue = nativeEngineinterface_.RefuseSwitchToVideo(CallSession);

            if (RetValue != 0) {
                logger_.e("failed to call native RefuseSwitchToVideo"
                        + ", session:" + CallSession
                        + ",ret:" + RetValue);
            } else {
                logger_.d("succeed to to call native RefuseSwitchToVideo"
                        + ", session:" + CallSession);
            }

            // Any native failure code is replaced by 0 here after being logged.
            RetValue = 0;
        }
        return RetValue;
    }

    /**
     * Accepts a peer's switch-to-video request; as with refusal, an initialized engine always
     * returns 0 and the native result only goes to the log.
     */
    public int agreeSwitchToVideo(int CallSession) {

        int RetValue = -1;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("agreeSwitchToVideo, not inited");
        } else {
            logger_.d("agreeSwitchToVideo");

            RetValue = nativeEngineinterface_.AgreeSwitchToVideo(CallSession);

            if (RetValue != 0) {
                logger_.e("failed to call native AgreeSwitchToVideo"
                        + ",ret:" + RetValue);
            } else {
                logger_.d("succeed to call native AgreeSwitchToVideo");
            }

            RetValue = 0;
        }

        return RetValue;
    }

    /**
     * Stores the resolution and sends native code both ordinals, e.g. ResolutionTypeHigh with a
     * call type of ordinal 1 sends (2, 1); -1 when not initialized.
     */
    public int setCameraResolutionDefaultType(CamResolutionType cDefaultResolution, VoIP.CallType callType) {

        int RetValue = 0;
        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("setCameraResolutionDefaultType, not inited");
            RetValue = -1;
        } else {
            logger_.d("SetCameraResolutionDefaultType");
            this.camResolutionType_ = cDefaultResolution;
            RetValue = nativeEngineinterface_.SetCameraResolutionDefaultType(cDefaultResolution.ordinal(), callType.ordinal());
        }

        return RetValue;
    }

    /**
     * Sends a DTMF event code to the given session through native code; -1 when not initialized,
     * otherwise the native result.
     */
    public int sendDTMF(int CallSession, int EventCode) {
        int RetValue = 0;
        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("sendDTMF, not inited");
            RetValue = -1;
        } else {
            logger_.d("sendDTMF"
                    + ", session:" + CallSession
                    + ",code:" + EventCode);
            RetValue = nativeEngineinterface_.SendDtmf(CallSession, EventCode);
        }

        return RetValue;
    }

    /**
     * Splits on either a single space or a semicolon, e.g. "a b;c" gives three parts; two
     * separators in a row give an empty element between them.
     */
    private String[] analysisIp(String remoteIp) {
        return remoteIp.split(" |;");
    }

    // Directory for storing debug files
    private String getDebugDirectory() {
        return Environment.getExternalStorageDirectory().toString() + "/";
    }

    /**
     * Returns true when the debug directory exists as a directory or was just created; a plain
     * file at that path gives false.
     */
    private boolean createDebugDirectory() {
        File webrtclog_dir = new File(getDebugDirectory());
        if (!webrtclog_dir.exists()) {
            return webrtclog_dir.mkdir();
        } else {
            return webrtclog_dir.isDirectory();
        }
    }

    /**
     * 获取可以存储log的路径
     *
     * @return log位置
     */
    private String getDataDir() {
        // Returns "" when external storage is not mounted, so callers test for the empty string
        // before they build a path.
        String result = "";
        String sdcard_stage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcard_stage)) {
            result = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return result;
    }

    public void setTrace(boolean enable) {


        if (enable) {
            String path = getDataDir();
            if (!"".equals(path)) {
                String EngineTraceFile_ = path + File.separator + "trace.txt";
            }
        }
    }

    /**
     * Passes externally captured frames (source size and target size) straight to native code for
     * the session; -1 when not initialized.
     */
    public int onExternalCaptureData(int CallSession, int videoType, ByteBuffer captureData, int srcWidth, int srcHeight, int width, int height) {

        int RetValue;

        if (!Init_ || nativeEngineinterface_ == null) {
            logger_.e("onExternalCaptureData, not inited");
            RetValue = -1;
        } else {
            RetValue = nativeEngineinterface_.OnExternalCaptureData(CallSession, videoType, captureData, srcWidth, srcHeight, width, height);
        }

        return RetValue;
    }


    /**
     * Guards mCallSessionList_ for every reader and writer in this class; signaling callbacks and
     * app calls can come from different threads, and it is reentrant, so one thread can lock it
     * again.
     */
    private final ReentrantLock mCallSessionLock_;
    private List<CallSession> mCallSessionList_;


    /**
     * 接听时是否自动挂断其它通话
     */
    private boolean bAlowOnlyOneCallAnswerd_;


    /**
     * call state
     */
    private VoIPInComingCallListener mInComingCallListener_;

    /**
     * Call state observers in registration order; notifyObservers walks this list for every state
     * it reports.
     */
    private List<VoIPCallStateCallBack> mCallBackList_;

    /**
     * 设置接听来电的时候，接收的回调监听
     *
     * @param mListener
     */
    public void setVoIPReceiveCallCallBack(VoIPInComingCallListener mListener) {
        // Only one incoming-call listener is kept, and setting a new one replaces the old; while
        // it is set, state 2 is not passed on to observers.
        logger_.d("set setVoIPReceiveCallCallBack");
        mInComingCallListener_ = mListener;
    }


    /**
     * Null callbacks are ignored and duplicates are allowed, so a callback added twice receives
     * each state twice.
     */
    public void addVoIPCallStateCallBack(VoIPCallStateCallBack call) {
        if (null != call) {
            mCallBackList_.add(call);
        }
    }

    public void removeCallStateListener(VoIPCallStateCallBack call) {
        if (null != call) {
            mCallBackList_.remove(call);
        }
    }


    /**
     * server state
     */
    public void addServerConnectListener(VoIPServerConnectListener call) {
        // Null listeners are skipped, so the login and connection dispatch loops never meet null
        // entries from this method.
        if (null != call) {
            serverConnectListener_.add(call);
        }
    }

    public void removeServerConnectListener(VoIPServerConnectListener call) {
        serverConnectListener_.remove(call);
    }

    /**
     * 有电话进来
     *
     * @param incomingNumber
     * @param mState
     */
    private void handleInComingCall(int CallSession, String incomingNumber, int mState) {


        // The app key suffix is stripped from the caller id, e.g. "123" followed by the key
        // becomes "123", so listeners see the bare number.
        if (!TextUtils.isEmpty(incomingNumber) && incomingNumber.endsWith(VoIPConfig.appkey)) {
            incomingNumber = incomingNumber.replace(VoIPConfig.appkey, "");
        }
        VoIP.CallType[] callTypes = VoIP.CallType.values();
        // The call type from the wire indexes VoIP.CallType.values(); an out-of-range value is
        // logged and the listener is not called.
        if (mState < 0 || mState >= callTypes.length) {
            logger_.e("handleInComingCall, invalid call type:" + mState + ", session:" + CallSession);
            return;
        }
        VoIP.CallType mCallType = callTypes[mState];

        logger_.d(AccountSave.account + ", incoming:" + incomingNumber + ", type:" + mState);
        if (null != mInComingCallListener_) {
            //来电
            mInComingCallListener_.onInComingCall(incomingNumber, mCallType, CallSession);
        }
    }


    /**
     * Filters and adjusts a new call state before observers see it: some states stop here, and for
     * states 13 and 17 callerStatus is passed on as the result value.
     */
    private void onCallStateChanged(int currentstatus, int callerStatus, int CallSession, String reason) {
        int resultStatus = 0;

        // resultStatus stays 0 except for states 13 and 17, which carry the call type taken from
        // callerStatus.
        switch (currentstatus) {
            case 0:
                //通话完成，释放通话
                logger_.d("onCallStateChanged:CALL_STATE_RELEASED");
                notifyObservers(currentstatus, resultStatus, CallSession, reason);
                return;
            case 1:
                logger_.d("CALL_STATE_PROCEEDING,当前手机拨打电话中");
                break;
            case 2:
                // An incoming call is already reported through the incoming-call listener, so
                // state 2 goes no further when that listener is set.
                if (null != mInComingCallListener_) {
                    //直接返回
                    return;
                }
                break;
            case 3:
                logger_.d("CALL_STATE_ANSWERED,当前手机通话中");
                break;
            case 4:

                // A pending state that arrives while the previous state was 2 (incoming) hangs the
                // call up through VoIPManager and reports nothing further.
                if(callerStatus == 2) {
                    logger_.d("来电中，but then currentState become pending，后台挂断");
                    VoIPManager.getInstance().hangUpCall(CallSession);
                    return;
                }
                break;
            case 5:
                logger_.d("CALL_STATE_ALERTING,当前手机振铃中");
                break;
            case 12:
                logger_.d("呼叫提示音， receiveServerAlarmVoice");
                break;
            case 13:
                // For a media update the requested call type becomes the result, e.g. callerStatus
                // 1 (video) makes observers run onReceiveCallSwitch.
                resultStatus = callerStatus;
                logger_.d("15 ，MEDIAUPDATE, callerNextCallType:" + callerStatus);

                if (callerStatus == CALL_SWITCH_FOLLOWING_STATE_VIDEO_) {
                    logger_.d("switch to video");

                } else if (callerStatus == CALL_SWITCH_FOLLOWING_STATE_AUDIO_) {
                    logger_.d("switch to audio");

                }


                break;
            // State 16 is dropped without any notification.
            case 16:

                return;
            case 17:
                logger_.d("17, MEDIAUPDATE_OK, RESULT， callerNextCallType：" + callerStatus);

                resultStatus = callerStatus;

                break;
            default:

                break;
        }

        // Every state that gets here is sent with an empty reason; only the release path above
        // passes the server reason on.
        notifyObservers(currentstatus, resultStatus, CallSession, "");

    }


    /**
     * Maps a numeric state onto the matching callback for each registered observer in order; null
     * entries are skipped and states without a case (such as 2) trigger no callback.
     */
    private void notifyObservers(int currentstatus, int callerStatus, int CallSession, String reason) {

        logger_.d("notifyObservers"
                + ", currentstatus:" + currentstatus
                + ",callerStatus:" + callerStatus
                + " ,session:" + CallSession
                + ",mCallBackList.size:" + mCallBackList_.size());

        for (int i = 0; i < mCallBackList_.size(); i++) {
            VoIPCallStateCallBack mCallBack = mCallBackList_.get(i);
            if (null == mCallBack) {
                continue;
            }

            switch (currentstatus) {
                case 0:
                    // Only "403" and "486" are turned into an integer failure code; other reasons,
                    // including "", just release the call.
                    if (reason.equals("403")) {
                        int mreason = Integer.valueOf(reason);
                        mCallBack.onMakeCallFailed(CallSession, mreason);
                    } else if (reason.equals("486")) {
                        int mreason = Integer.valueOf(reason);
                        mCallBack.onMakeCallFailed(CallSession, mreason);
                    }
                    // onCallReleased runs for every release, after any failure callback.
                    mCallBack.onCallReleased(CallSession);

                    break;
                case 1:
                    logger_.d("主叫呼出等待" + currentstatus);
                    mCallBack.onCallProceeding(CallSession);

                    break;
                case 3:
                    //接通电话 通话中
                    logger_.d("接通电话" + currentstatus);
                    mCallBack.onCallAnswered(CallSession);
                    break;
                case 4:
                    logger_.e("=======pending and callerStatu is:" + callerStatus);
                    logger_.d("通话失败" + currentstatus);

                    // A pending state raises onMakeCallFailed only for a nonzero status value.
                    if (callerStatus != 0) {
                        mCallBack.onMakeCallFailed(CallSession, callerStatus);
                    }
                    break;
                case 5:
                    logger_.d("通话铃声" + currentstatus);
                    mCallBack.onCallAlerting(CallSession);

                    break;
                case 12:
                    logger_.d("停止通话铃声" + currentstatus);
                    mCallBack.onStopCallAlerting(CallSession);
                    break;
                case 13:
                    logger_.d("收到音视频的切换，下一个需要是切换至0：音频，1，视频。 resultStatus:" + callerStatus);

                    // Only a request to move to video raises a callback; a request to move to
                    // audio is logged and not passed on.
                    if (CALL_SWITCH_FOLLOWING_STATE_VIDEO_ == callerStatus) {
                        mCallBack.onReceiveCallSwitch(CallSession);
                    }
                    break;
                case 17:
                    logger_.d("切换的电话类型结果，CALL_STATE_SWITCH_RESULT：" + callerStatus);
                    mCallBack.onCallReBuildResult(CallSession, callerStatus);
                    break;
                default:
                    break;
            }
        }
    }

}
