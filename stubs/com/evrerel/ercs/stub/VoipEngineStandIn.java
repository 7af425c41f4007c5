/*
 * Stand-in for the native libraries of com.mobile.voip.sdk.voipengine.NativeEngineInterface (libvoipengine and
 * libopenh264), which cannot be had here. NativeEngineInterface itself stays as it is: this is a Robolectric shadow of
 * it (named in src/test/resources/robolectric.properties, so it applies to the tests and to the start command). Its
 * static block (System.loadLibrary) is skipped, and each native method that VoIPEngine calls goes to the engine
 * stand-in com.fentara.sip.android.SipJni, which keeps the calls and the registration and sends the signalling to the
 * observer (see there; its remote*, incomingCall, conferenceMessage and conferenceSsrc play the far end and the
 * servers). The natives VoIPEngine never calls keep Robolectric's default (they do nothing).
 */
package com.evrerel.ercs.stub;

import android.view.SurfaceView;

import com.fentara.sip.android.SipJni;
import com.mobile.voip.sdk.voipengine.NativeEngineInterface;
import com.mobile.voip.sdk.voipengine.SignalingObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = NativeEngineInterface.class, isInAndroidSdk = false)
public class VoipEngineStandIn {

    /** No native libraries to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int Create(Object androidContext) {
        return SipJni.Create(androidContext);
    }

    @Implementation
    protected void Dispose() {
        SipJni.Dispose();
    }

    @Implementation
    protected int RegisterSignalingObserver(SignalingObserver observer) {
        return SipJni.RegisterSignalingObserver(observer);
    }

    @Implementation
    protected int GetAvailableSessionSeq() {
        return SipJni.GetAvailableSessionSeq();
    }

    @Implementation
    protected int SetVoiceChangeStatus(boolean on, int mode) {
        return SipJni.SetVoiceChangeStatus(on, mode);
    }

    @Implementation
    protected int RegisterUserToServer(String server, int port, String account, String pwd) {
        return SipJni.RegisterUserToServer(server, port, account, pwd);
    }

    @Implementation
    protected int DeregisterUserFromServer() {
        return SipJni.DeregisterUserFromServer();
    }

    @Implementation
    protected int Callout(int session, String number, int callType) {
        return SipJni.Callout(session, number, callType);
    }

    @Implementation
    protected int Hangup(int session) {
        return SipJni.Hangup(session);
    }

    @Implementation
    protected int Pickup(int session) {
        return SipJni.Pickup(session);
    }

    @Implementation
    protected int SetTraceFile(String path, boolean multiProcesses) {
        return SipJni.SetTraceFile(path, multiProcesses);
    }

    @Implementation
    protected int SetCameraResolutionDefaultType(int cameraId, int type) {
        return SipJni.SetCameraResolutionDefaultType(cameraId, type);
    }

    @Implementation
    protected int SwitchCameraDevice(int session, int cameraId) {
        return SipJni.SwitchCameraDevice(session, cameraId);
    }

    @Implementation
    protected int SwitchToAudio(int session) {
        return SipJni.SwitchToAudio(session);
    }

    @Implementation
    protected int SwitchToVideo(int session) {
        return SipJni.SwitchToVideo(session);
    }

    @Implementation
    protected int PauseVideoSend(int session) {
        return SipJni.PauseVideoSend(session);
    }

    @Implementation
    protected int ResumeVideoSend(int session) {
        return SipJni.ResumeVideoSend(session);
    }

    @Implementation
    protected int AgreeSwitchToVideo(int session) {
        return SipJni.AgreeSwitchToVideo(session);
    }

    @Implementation
    protected int RefuseSwitchToVideo(int session) {
        return SipJni.RefuseSwitchToVideo(session);
    }

    @Implementation
    protected int SetRendererWindow(int session, int channel, SurfaceView view) {
        return SipJni.SetRendererWindow(session, channel, view);
    }

    @Implementation
    protected int SetLocalCameraRendererWindow(int session, SurfaceView view) {
        return SipJni.SetLocalCameraRendererWindow(session, view);
    }

    @Implementation
    protected int SetInputMute(int session, boolean mute) {
        return SipJni.SetInputMute(session, mute);
    }

    @Implementation
    protected int SetOutputMute(int session, boolean mute) {
        return SipJni.SetOutputMute(session, mute);
    }

    @Implementation
    protected int SendDtmf(int session, int asciiCode) {
        return SipJni.SendDtmf(session, asciiCode);
    }

    @Implementation
    protected int OnExternalCaptureData(int cameraId, int colortype, ByteBuffer data, int width, int height,
                                        int degree, int newSource) {
        return SipJni.OnExternalCaptureData(cameraId, colortype, data, width, height, degree, newSource);
    }
}
