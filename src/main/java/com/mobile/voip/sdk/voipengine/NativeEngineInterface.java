/*
 * Java declarations of native methods served by the voipengine library. The static block loads
 * that library, after openh264, when the class is first initialized. The methods cover engine
 * create and dispose, observer registration, account registration with a server, call out, pickup
 * and hangup, camera and codec settings, renderer windows, mute, DTMF, and external capture
 * frames. Most call methods identify the call by an int session value.
 */
package com.mobile.voip.sdk.voipengine;

import android.content.Context;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * VoIP JNI C++接口
 */

public class NativeEngineInterface {

    static {
        // Loaded before voipengine; if either library cannot be loaded, class initialization
        // throws UnsatisfiedLinkError.
        System.loadLibrary("openh264");
        System.loadLibrary("voipengine");
    }

    public native int Create(Object androidContext);

    public native void Dispose();

    /**
     * The observer's onSignalingMsg receives each message as a single string.
     */
    public native int RegisterSignalingObserver(SignalingObserver observer);

    public native int DeregisterSignalingObserver();

    public native int RegisterVideoObserver(VideoObserver videoObserver);

    public native int DeregisterVideoObserver();

    public native int GetAvailableSessionSeq();

    public native float GetCameraWidthHeightRatio(int nCameraID);

    public native int SetVoiceChangeStatus(boolean bon, int voice_change_mode_id);

    public native int RegisterUserToServer(String strServer, int nPort, String strAccount, String strPwd);

    public native int DeregisterUserFromServer();

    public native int CallOutWithCallPriority(int calltype, String calleeNumber, int priority, String custominfo);

    public native int Callout(int calltype, String calleeNumber, int nVoiceOrQuick);

    public native int Hangup(int session);

    public native int Pickup(int session);

    public native int SetTraceFile(String strLogPath, boolean bMultiProcesses);

    public native int SetLogcatOutput(int iLogcatLevel);

    public native int SetAutoAnswer(int session, int auto_answer_ms);

    public native int SetCameraResolutionDefaultType(int cameraId, int nResolutionType);

    public native int SetVideoCodecDefaultBitrate(int vcodectype, int nBitrate);

    public native int RestartCamera(int nCameraID);

    public native int SwitchCameraDevice(int session, int nCameraId);

    public native int SwitchToAudio(int session);

    public native int SwitchToVideo(int session);

    public native int PauseVideoSend(int session);

    public native int ResumeVideoSend(int session);

    public native int AgreeSwitchToVideo(int session);

    public native int RefuseSwitchToVideo(int session);

    /**
     * Unlike SetRendererWindow, which takes a caller-made SurfaceView, this returns a SurfaceView
     * object produced by native code.
     */
    public native SurfaceView CreateRendererWindow(int session, int channel, Context androidContext);

    public native int SetRendererWindow(int session, int channel, SurfaceView surfaceHandle);

    public native int SetLocalCameraRendererWindow(int session, SurfaceView surfaceHandle);

    public native boolean GetInputMute(int session);

    public native boolean GetOutputMute(int session);

    public native int SetInputMute(int session, boolean bInputMute);

    public native int SetOutputMute(int session, boolean bOutputMute);

    public native int SendDtmf(int session, int nAsciiCode);

    /**
     * Frame bytes come in a ByteBuffer with width, height, degree and colortype; the new-source
     * flag is an int, not a boolean.
     */
    public native int OnExternalCaptureData(
            int camera_id,
            int colortype,
            ByteBuffer data,
            int width,
            int height,
            int degree,
            int bNewSource);

    public native int CallReasonGet(int session);

    public native int SetLogLevel(int iloglevel);

}//NativeEngineInterface
