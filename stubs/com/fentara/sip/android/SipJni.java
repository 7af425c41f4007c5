/*
 * Stand-in for the native VoIP/SIP engine (libvoipengine + libopenh264 and its JNI face
 * com.fentara.sip.android.SipJni), which cannot be had here. It carries no audio or video.
 *
 * What it does, as the engine would:
 *  - keeps the engine's call table (sessions 0..9) and the registration to the VoIP server;
 *  - sends the engine's signalling messages (JSON strings, the formats VoIPEngine parses) to the
 *    SignalingObserver registered with RegisterSignalingObserver, always AFTER the call that caused
 *    them has returned, on the main looper;
 *  - plays the servers' side: the registrar accepts any non-empty account and password; a
 *    conference bridge (call types 2 and 3) answers at once; a 1:1 call rings and waits for the
 *    far end (remoteAnswer / remoteHangup), and is released with reason "480" after 60 s without
 *    an answer.
 *
 * Members:
 *  - the static getters of the old SIP polling path (getchstate, GetCallerDisplayName, ...);
 *  - one static method per native method of
 *    com.mobile.voip.sdk.voipengine.NativeEngineInterface that VoIPEngine calls, same name and
 *    arguments, so a host (e.g. a Robolectric shadow of NativeEngineInterface) can forward them;
 *  - remote*, incomingCall, conferenceMessage, conferenceSsrc and serverDisconnect: what the far
 *    end or the servers do, for the start class and tests to drive;
 *  - watch: the servers' side that follows the calls (the API stand-in's conference bridge learns
 *    when the user's call to a meeting is answered or ended, and may refuse it: hang-up "403").
 *
 * Local hang-up (Hangup) sends nothing back: VoIPEngine drops the session itself.
 */
package com.fentara.sip.android;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mobile.voip.sdk.voipengine.SignalingObserver;
import com.mobile.voip.sdk.voipengine.VoIPMsgAnswer;
import com.mobile.voip.sdk.voipengine.VoIPMsgHangup;
import com.mobile.voip.sdk.voipengine.VoIPMsgInvite;
import com.mobile.voip.sdk.voipengine.VoIPMsgLogin;
import com.mobile.voip.sdk.voipengine.VoIPMsgMessage;
import com.mobile.voip.sdk.voipengine.VoIPMsgRing;
import com.mobile.voip.sdk.voipengine.VoIPMsgSSRC;
import com.mobile.voip.sdk.voipengine.VoipMsgServerConnect;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class SipJni {

    private static final String TAG = "SipJni";

    /** Sessions the engine can hold at once (VoIPEngine's MaxSessionNumber_). */
    public static final int MAX_SESSIONS = 10;

    /** A 1:1 call nobody answers is released after this long, reason "480". */
    public static final long NO_ANSWER_TIMEOUT_MS = 60 * 1000;

    // channel states, as the old polling path reads them (VoIpConstant.getCurrentCallState)
    public static final int STATE_IDLE = 0;
    public static final int STATE_PROCEEDING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_ANSWERED = 3;
    public static final int STATE_ALERTING = 5;
    public static final int STATE_REGISTERING = 10;
    public static final int STATE_REG_FAILED = 11;
    public static final int STATE_EARLY_MEDIA = 12;
    public static final int STATE_MEDIA_UPDATE = 15;
    public static final int STATE_MEDIA_UPDATE_SENT = 16;

    private static final int REG_NONE = 0;
    private static final int REG_REGISTERING = 1;
    private static final int REG_DONE = 2;
    private static final int REG_FAILED = 3;

    /** One call of the engine. callType: 0 1v1 audio, 1 1v1 video, 2 conference audio, 3 conference video. */
    private static final class Call {
        final int session;
        final String peer;
        final boolean outgoing;
        String display = "";
        int callType;
        int state;
        int pendingType = -1;
        int reason;
        boolean inputMute;
        boolean outputMute;
        int camera = 1;

        Call(int session, String peer, boolean outgoing, int callType, int state) {
            this.session = session;
            this.peer = peer;
            this.outgoing = outgoing;
            this.callType = callType;
            this.state = state;
        }

        boolean isConference() {
            return callType >= 2;
        }
    }

    private static final Object LOCK = new Object();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static boolean created;
    private static SignalingObserver observer;
    private static Handler handler;
    private static int registration = REG_NONE;
    private static String server = "";
    private static int serverPort;
    private static String account = "";
    private static final Map<Integer, Call> calls = new HashMap<Integer, Call>();
    private static final Map<Integer, Integer> lastReasons = new HashMap<Integer, Integer>();

    /** The servers' side that follows the calls (the conference bridge tells its HTTP API who is in a meeting). */
    public interface CallWatcher {
        /** The registered account's call with peer was answered (inCall) or ended; false: the server refuses the answered call. */
        boolean onCall(String account, String peer, boolean inCall);
    }

    private static volatile CallWatcher watcher;

    /** Sets the one watcher (the API stand-in of the current run); Dispose keeps it. */
    public static void watch(CallWatcher w) {
        watcher = w;
    }

    private static boolean tell(String acct, String peer, boolean inCall) {
        CallWatcher w = watcher;
        return w == null || w.onCall(acct, peer, inCall);
    }

    private SipJni() {
    }

    // ---------------------------------------------------------------------------------------
    // NativeEngineInterface methods used by VoIPEngine
    // ---------------------------------------------------------------------------------------

    public static int Create(Object androidContext) {
        synchronized (LOCK) {
            created = true;
            return 0;
        }
    }

    public static void Dispose() {
        synchronized (LOCK) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            calls.clear();
            lastReasons.clear();
            observer = null;
            registration = REG_NONE;
            account = "";
            server = "";
            created = false;
        }
    }

    public static int RegisterSignalingObserver(SignalingObserver signalingObserver) {
        synchronized (LOCK) {
            observer = signalingObserver;
            return 0;
        }
    }

    public static int DeregisterSignalingObserver() {
        synchronized (LOCK) {
            observer = null;
            return 0;
        }
    }

    /** Lowest free session number, -1 when all are in use. */
    public static int GetAvailableSessionSeq() {
        synchronized (LOCK) {
            return freeSession();
        }
    }

    public static int SetVoiceChangeStatus(boolean enable, int mode) {
        return created ? 0 : -1;
    }

    /**
     * Registers the account with the VoIP server. Returns 0 when the request is sent; the result
     * follows as a "connect" then a "login" message. An empty account or password is refused.
     */
    public static int RegisterUserToServer(String strServer, int nPort, String strAccount, String strPwd) {
        synchronized (LOCK) {
            if (!created) {
                return -1;
            }
            server = strServer == null ? "" : strServer;
            serverPort = nPort;
            account = strAccount == null ? "" : strAccount;
            registration = REG_REGISTERING;
            final boolean accepted = !TextUtils.isEmpty(strAccount) && !TextUtils.isEmpty(strPwd)
                    && !TextUtils.isEmpty(strServer);
            post(new Runnable() {
                @Override
                public void run() {
                    VoipMsgServerConnect connect = new VoipMsgServerConnect();
                    connect.type = "connect";
                    connect.result = 0;
                    connect.failedType = 0;
                    deliver(connect);

                    VoIPMsgLogin login = new VoIPMsgLogin();
                    login.type = "login";
                    synchronized (LOCK) {
                        registration = accepted ? REG_DONE : REG_FAILED;
                    }
                    login.result = accepted ? "success" : "failure";
                    login.reason = accepted ? "" : "403 forbidden";
                    deliver(login);
                }
            });
            return 0;
        }
    }

    public static int DeregisterUserFromServer() {
        synchronized (LOCK) {
            registration = REG_NONE;
            return 0;
        }
    }

    /**
     * Places a call. VoIPEngine passes (session, number, callType). The far end rings at once; a
     * conference bridge (callType 2/3) also answers at once.
     */
    public static int Callout(int session, String calleeNumber, int callType) {
        synchronized (LOCK) {
            if (!created) {
                return -1;
            }
            if (registration != REG_DONE) {
                return -2;
            }
            if (session < 0 || session >= MAX_SESSIONS || calls.containsKey(session)
                    || TextUtils.isEmpty(calleeNumber)) {
                return -3;
            }
            final Call call = new Call(session, calleeNumber, true, callType, STATE_PROCEEDING);
            calls.put(session, call);
            lastReasons.remove(session);

            postRing(call, false);
            if (call.isConference()) {
                postAnswer(call, callType);
            } else {
                postNoAnswerTimeout(call);
            }
            return 0;
        }
    }

    /** Local hang-up. Nothing is sent back. */
    public static int Hangup(int session) {
        Call call;
        synchronized (LOCK) {
            call = calls.remove(session);
        }
        if (call == null) {
            return -1;
        }
        tell(account, call.peer, false);
        return 0;
    }

    /** Answers an incoming call; "answer" follows. */
    public static int Pickup(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || call.outgoing || call.state != STATE_INCOMING) {
                return -1;
            }
            postAnswer(call, call.callType);
            return 0;
        }
    }

    public static int SetTraceFile(String strLogPath, boolean bMultiProcesses) {
        return 0;
    }

    public static int SetCameraResolutionDefaultType(int cameraId, int nResolutionType) {
        return created ? 0 : -1;
    }

    /** Camera of the call's video: 0 back, 1 front (the start). */
    public static int SwitchCameraDevice(int session, int nCameraId) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null) {
                return -1;
            }
            call.camera = nCameraId;
            return 0;
        }
    }

    /** Asks the far end to go audio-only; it accepts (an "answer" with the audio type follows). */
    public static int SwitchToAudio(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || call.state != STATE_ANSWERED) {
                return -1;
            }
            call.pendingType = call.callType & ~1;
            call.state = STATE_MEDIA_UPDATE_SENT;
            postAnswer(call, call.pendingType);
            return 0;
        }
    }

    /** Asks the far end to add video; its reply comes with remoteAnswer (accept) or remoteRefuseSwitch. */
    public static int SwitchToVideo(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || call.state != STATE_ANSWERED) {
                return -1;
            }
            call.pendingType = call.callType | 1;
            call.state = STATE_MEDIA_UPDATE_SENT;
            return 0;
        }
    }

    public static int PauseVideoSend(int session) {
        return existing(session);
    }

    public static int ResumeVideoSend(int session) {
        return existing(session);
    }

    /** Accepts the far end's request to add video (after a "reinvite"). */
    public static int AgreeSwitchToVideo(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || call.state != STATE_MEDIA_UPDATE) {
                return -1;
            }
            postAnswer(call, call.pendingType);
            return 0;
        }
    }

    /** Refuses the far end's request to add video; the call stays as it was. */
    public static int RefuseSwitchToVideo(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || call.state != STATE_MEDIA_UPDATE) {
                return -1;
            }
            call.pendingType = call.callType;
            postAnswer(call, call.callType);
            return 0;
        }
    }

    /** No video is carried, so the window stays blank. */
    public static int SetRendererWindow(int session, int channel, SurfaceView surfaceHandle) {
        return created ? 0 : -1;
    }

    public static int SetLocalCameraRendererWindow(int session, SurfaceView surfaceHandle) {
        return created ? 0 : -1;
    }

    public static int SetInputMute(int session, boolean bInputMute) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null) {
                return -1;
            }
            call.inputMute = bInputMute;
            return 0;
        }
    }

    public static int SetOutputMute(int session, boolean bOutputMute) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null) {
                return -1;
            }
            call.outputMute = bOutputMute;
            return 0;
        }
    }

    public static int SendDtmf(int session, int nAsciiCode) {
        return existing(session);
    }

    /** Captured frames are dropped: no video is sent. */
    public static int OnExternalCaptureData(int cameraId, int colortype, ByteBuffer data, int width,
                                            int height, int degree, int bNewSource) {
        return created ? 0 : -1;
    }

    // ---------------------------------------------------------------------------------------
    // Old SIP polling path (VoIpConstant, VoIpInit, VoIpLoginTask, MediaEngineManager)
    // ---------------------------------------------------------------------------------------

    /**
     * State of a channel: the call's state when it holds one; otherwise 10 while registering,
     * 11 when the registration was refused, else 0.
     */
    public static int getchstate(int ch) {
        synchronized (LOCK) {
            Call call = calls.get(ch);
            if (call != null) {
                return call.state;
            }
            if (registration == REG_REGISTERING) {
                return STATE_REGISTERING;
            }
            if (registration == REG_FAILED) {
                return STATE_REG_FAILED;
            }
            return STATE_IDLE;
        }
    }

    /** The other party's number on the channel, "" when idle. */
    public static String GetCallerDisplayName(int ch) {
        synchronized (LOCK) {
            Call call = calls.get(ch);
            return call == null ? "" : call.peer;
        }
    }

    /** Reason of the last release on the channel (e.g. 486), 0 when none. */
    public static int CallReasonGet(int ch) {
        synchronized (LOCK) {
            Call call = calls.get(ch);
            if (call != null) {
                return call.reason;
            }
            Integer reason = lastReasons.get(ch);
            return reason == null ? 0 : reason;
        }
    }

    /** 0 audio, 1 video; during a media change, the type asked for. */
    public static int GetCallMediaType(int ch) {
        synchronized (LOCK) {
            Call call = calls.get(ch);
            if (call == null) {
                return 0;
            }
            int type = call.pendingType >= 0 ? call.pendingType : call.callType;
            return type & 1;
        }
    }

    /** 0 normal call, 1 conference. */
    public static int NormalCallOrConference(int ch) {
        synchronized (LOCK) {
            Call call = calls.get(ch);
            return call != null && call.isConference() ? 1 : 0;
        }
    }

    /** Answers a media change request on the channel: 0 accepts, anything else refuses. */
    public static int AcceptOrNot(int refuse, int ch) {
        synchronized (LOCK) {
            Call call = calls.get(ch);
            if (call == null) {
                return -1;
            }
            if (refuse == 0 && call.pendingType >= 0) {
                call.callType = call.pendingType;
            }
            call.pendingType = -1;
            call.state = STATE_ANSWERED;
            return 0;
        }
    }

    /** No media path is negotiated by this stand-in: the remote media address is always empty. */
    public static String GetRemoteVoicePort(int ch) {
        return "";
    }

    public static String GetRemoteVoiceIP(int ch) {
        return "";
    }

    public static String GetRemoteVideoIP(int ch) {
        return "";
    }

    public static String GetRemoteVideoPort(int ch) {
        return "";
    }

    /** No codec is negotiated: null. */
    public static CodecIns GetRemoteVoiceCodec(int ch) {
        return null;
    }

    public static CodecIns GetRemoteVideoCodec(int ch) {
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // The far end and the servers
    // ---------------------------------------------------------------------------------------

    /** The far end of an outgoing call rings again; earlyMedia: the network plays the ringback. */
    public static boolean remoteRing(int session, boolean earlyMedia) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || !call.outgoing || call.state == STATE_ANSWERED) {
                return false;
            }
            postRing(call, earlyMedia);
            return true;
        }
    }

    /**
     * The far end answers: an outgoing call that rings, or a video request sent with SwitchToVideo.
     */
    public static boolean remoteAnswer(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null) {
                return false;
            }
            if (call.state == STATE_MEDIA_UPDATE_SENT) {
                postAnswer(call, call.pendingType);
                return true;
            }
            if (!call.outgoing || call.state == STATE_ANSWERED) {
                return false;
            }
            postAnswer(call, call.callType);
            return true;
        }
    }

    /** The far end refuses a video request sent with SwitchToVideo. */
    public static boolean remoteRefuseSwitch(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || call.state != STATE_MEDIA_UPDATE_SENT) {
                return false;
            }
            call.pendingType = call.callType;
            postAnswer(call, call.callType);
            return true;
        }
    }

    /**
     * The far end (or the server) ends the call. reason: "" normal, "486" busy, "403" forbidden,
     * "480" no answer, ...
     */
    public static boolean remoteHangup(int session, String reason) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null) {
                return false;
            }
            postHangup(call, reason == null ? "" : reason);
            return true;
        }
    }

    /**
     * A call comes in from another account (its VoIP account, i.e. phone_corpId followed by the
     * appkey). Returns the session, or -1 when not registered or no session is free.
     */
    public static int incomingCall(String fromAccount, String display, int callType) {
        synchronized (LOCK) {
            if (!created || registration != REG_DONE || TextUtils.isEmpty(fromAccount)) {
                return -1;
            }
            int session = freeSession();
            if (session < 0) {
                return -1;
            }
            final Call call = new Call(session, fromAccount, false, callType, STATE_INCOMING);
            call.display = display == null ? "" : display;
            calls.put(session, call);
            lastReasons.remove(session);

            final VoIPMsgInvite invite = new VoIPMsgInvite();
            invite.type = "invite";
            invite.session = session;
            invite.from = fromAccount;
            invite.display = call.display;
            invite.to = account;
            invite.callType = callType;
            postForCall(call, new Runnable() {
                @Override
                public void run() {
                    deliver(invite);
                }
            });
            return session;
        }
    }

    /** The far end asks to change the media of an answered call (video = true adds video). */
    public static boolean remoteRequestSwitch(int session, boolean video) {
        synchronized (LOCK) {
            final Call call = calls.get(session);
            if (call == null || call.state != STATE_ANSWERED) {
                return false;
            }
            call.pendingType = video ? (call.callType | 1) : (call.callType & ~1);
            call.state = STATE_MEDIA_UPDATE;
            final VoIPMsgInvite reinvite = new VoIPMsgInvite();
            reinvite.type = "reinvite";
            reinvite.session = session;
            reinvite.from = call.peer;
            reinvite.display = call.display;
            reinvite.to = account;
            reinvite.callType = call.pendingType & 1;
            postForCall(call, new Runnable() {
                @Override
                public void run() {
                    deliver(reinvite);
                }
            });
            return true;
        }
    }

    /**
     * The conference server sends an event to a member's call. content is the server's text,
     * ending with "&accessCode=<code>": "event=meetclose&accessCode=..",
     * "event=kickout&tel=<account>&confid=<id>&accessCode=..", "mute=1&accessCode=.." /
     * "mute=0&accessCode=..", anything else means "members updated".
     */
    public static boolean conferenceMessage(int session, String content) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || !call.isConference() || content == null) {
                return false;
            }
            final VoIPMsgMessage message = new VoIPMsgMessage();
            message.type = "message";
            message.session = session;
            message.from = call.peer;
            message.display = "";
            message.to = account;
            message.content = content;
            postForCall(call, new Runnable() {
                @Override
                public void run() {
                    deliver(message);
                }
            });
            return true;
        }
    }

    /** The conference bridge puts the stream with this SSRC (decimal) on a render channel. */
    public static boolean conferenceSsrc(int session, int channel, String ssrc) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            if (call == null || !call.isConference()) {
                return false;
            }
            final VoIPMsgSSRC message = new VoIPMsgSSRC();
            message.type = "ssrc";
            message.session = session;
            message.channel = channel;
            message.ssrc = ssrc == null ? "" : ssrc;
            postForCall(call, new Runnable() {
                @Override
                public void run() {
                    deliver(message);
                }
            });
            return true;
        }
    }

    /** The connection to the VoIP server is lost; the account must register again. */
    public static void serverDisconnect(final int failedType) {
        synchronized (LOCK) {
            registration = REG_NONE;
            post(new Runnable() {
                @Override
                public void run() {
                    VoipMsgServerConnect connect = new VoipMsgServerConnect();
                    connect.type = "connect";
                    connect.result = 1;
                    connect.failedType = failedType;
                    deliver(connect);
                }
            });
        }
    }

    /** Session of the call with this party (number with or without the appkey), -1 when none. */
    public static int getSessionByPeer(String number) {
        synchronized (LOCK) {
            if (TextUtils.isEmpty(number)) {
                return -1;
            }
            for (Call call : calls.values()) {
                if (call.peer.equals(number) || call.peer.startsWith(number)) {
                    return call.session;
                }
            }
            return -1;
        }
    }

    public static boolean isRegistered() {
        synchronized (LOCK) {
            return registration == REG_DONE;
        }
    }

    /** Account last sent to RegisterUserToServer, and the server it went to. */
    public static String getRegisteredAccount() {
        synchronized (LOCK) {
            return account;
        }
    }

    public static String getServer() {
        synchronized (LOCK) {
            return server + ":" + serverPort;
        }
    }

    /** The camera the call sends from (0 back, 1 front), -1 when no call. */
    public static int getCamera(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            return call == null ? -1 : call.camera;
        }
    }

    public static boolean isInputMuted(int session) {
        synchronized (LOCK) {
            Call call = calls.get(session);
            return call != null && call.inputMute;
        }
    }

    // ---------------------------------------------------------------------------------------

    private static int freeSession() {
        for (int i = 0; i < MAX_SESSIONS; i++) {
            if (!calls.containsKey(i)) {
                return i;
            }
        }
        return -1;
    }

    private static int existing(int session) {
        synchronized (LOCK) {
            return calls.containsKey(session) ? 0 : -1;
        }
    }

    private static void postRing(final Call call, final boolean earlyMedia) {
        final VoIPMsgRing ring = new VoIPMsgRing();
        ring.type = "ring";
        ring.session = call.session;
        ring.from = account;
        ring.display = "";
        ring.to = call.peer;
        ring.media = earlyMedia ? 1 : 0;
        postForCall(call, new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (call.state == STATE_ANSWERED) {
                        return;
                    }
                    call.state = earlyMedia ? STATE_EARLY_MEDIA : STATE_ALERTING;
                }
                deliver(ring);
            }
        });
    }

    private static void postAnswer(final Call call, final int callType) {
        final VoIPMsgAnswer answer = new VoIPMsgAnswer();
        answer.type = "answer";
        answer.session = call.session;
        answer.from = call.outgoing ? account : call.peer;
        answer.display = "";
        answer.to = call.outgoing ? call.peer : account;
        answer.callType = callType;
        postForCall(call, new Runnable() {
            @Override
            public void run() {
                if (!tell(account, call.peer, true)) {
                    // the server refuses the call (a locked meeting takes no new member): "403 forbidden"
                    postHangup(call, "403");
                    return;
                }
                synchronized (LOCK) {
                    call.callType = callType;
                    call.pendingType = -1;
                    call.state = STATE_ANSWERED;
                }
                deliver(answer);
            }
        });
    }

    private static void postHangup(final Call call, final String reason) {
        final VoIPMsgHangup hangup = new VoIPMsgHangup();
        hangup.type = "hangup";
        hangup.session = call.session;
        hangup.result = 0;
        hangup.reason = reason;
        postForCall(call, new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    calls.remove(call.session);
                    lastReasons.put(call.session, parseReason(reason));
                }
                tell(account, call.peer, false);
                deliver(hangup);
            }
        });
    }

    private static void postNoAnswerTimeout(final Call call) {
        Handler h = handler();
        if (h == null) {
            return;
        }
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (calls.get(call.session) != call || call.state == STATE_ANSWERED
                            || call.state == STATE_MEDIA_UPDATE || call.state == STATE_MEDIA_UPDATE_SENT) {
                        return;
                    }
                    postHangup(call, "480");
                }
            }
        }, NO_ANSWER_TIMEOUT_MS);
    }

    private static int parseReason(String reason) {
        try {
            return TextUtils.isEmpty(reason) ? 0 : Integer.parseInt(reason.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Runs the signal only while the call is still the one in its session. */
    private static void postForCall(final Call call, final Runnable signal) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (calls.get(call.session) != call) {
                        return;
                    }
                }
                signal.run();
            }
        });
    }

    private static void post(Runnable runnable) {
        Handler h = handler();
        if (h != null) {
            h.post(runnable);
        }
    }

    private static Handler handler() {
        if (handler == null) {
            Looper looper = Looper.getMainLooper();
            if (looper == null) {
                Log.e(TAG, "no main looper, signals can't be delivered");
                return null;
            }
            handler = new Handler(looper);
        }
        return handler;
    }

    private static void deliver(Object message) {
        SignalingObserver target;
        synchronized (LOCK) {
            target = observer;
        }
        String json = GSON.toJson(message);
        if (target == null) {
            Log.w(TAG, "no signaling observer, dropped " + json);
            return;
        }
        Log.d(TAG, "signal " + json);
        target.onSignalingMsg(json);
    }
}
