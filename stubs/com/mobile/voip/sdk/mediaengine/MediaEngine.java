/*
 * Stand-in for com.mobile.voip.sdk.mediaengine.MediaEngine, the Java face of the native media
 * engine (audio/video over RTP in libvoipengine), which cannot be had here. It keeps the settings
 * it is given and a running state; it captures, sends and plays nothing.
 */
package com.mobile.voip.sdk.mediaengine;

import android.content.Context;
import android.widget.RelativeLayout;

import com.fentara.sip.android.CodecIns;

public class MediaEngine {

    public enum CamResolutionType {
        ResolutionTypeBasic,
        ResolutionTypeStandard,
        ResolutionTypeHigh,
        ResolutionTypeSuper,
    }

    /** Video engine running. */
    public boolean vieRunning_ = false;
    /** Voice engine running. */
    public boolean voeRunning_ = false;

    private final Context context;
    private boolean audio = true;
    private boolean agc;
    private boolean ec;
    private boolean ns;
    private boolean speaker;
    private boolean nack;
    private boolean receiveVideo;
    private boolean sendVideo;
    private boolean videoInited;
    private CamResolutionType camResolutionType = CamResolutionType.ResolutionTypeStandard;
    private int audioRxPort;
    private int audioTxPort;
    private int videoRxPort;
    private int videoTxPort;
    private int viewSelection;
    private String remoteVoiceIp = "";
    private String remoteVideoIp = "";
    private CodecIns audioCodec;
    private CodecIns videoCodec;
    private final int audioChannel = 0;

    public MediaEngine(Context context) {
        this.context = context;
    }

    /** No camera: the layouts are left as they are. */
    public void initCameraConfig(RelativeLayout floatLayout, RelativeLayout fullScreenLayout, boolean front) {
    }

    public void startCamera() {
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setAgc(boolean agc) {
        this.agc = agc;
    }

    public void setEc(boolean ec) {
        this.ec = ec;
    }

    public void setNs(boolean ns) {
        this.ns = ns;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public void setNack(boolean nack) {
        this.nack = nack;
    }

    public void setReceiveVideo(boolean receiveVideo) {
        this.receiveVideo = receiveVideo;
    }

    public void setSendVideo(boolean sendVideo) {
        this.sendVideo = sendVideo;
    }

    public boolean isReceiveVideo() {
        return receiveVideo;
    }

    public boolean isSendVideo() {
        return sendVideo;
    }

    public void orientAndHeadset() {
    }

    public boolean isVideoInited() {
        return videoInited;
    }

    public void initVideo() {
        videoInited = true;
    }

    public void setCamResolutionType(CamResolutionType type) {
        camResolutionType = type;
    }

    public void setAudioRxPort(int port) {
        audioRxPort = port;
    }

    public void setAudioTxPort(int port) {
        audioTxPort = port;
    }

    public void setVideoRxPort(int port) {
        videoRxPort = port;
    }

    public void setVideoTxPort(int port) {
        videoTxPort = port;
    }

    public void setViewSelection(int viewSelection) {
        this.viewSelection = viewSelection;
    }

    public void setRemoteVoiceIp(String ip, int port) {
        remoteVoiceIp = ip;
        audioTxPort = port;
    }

    public void setRemoteVideoIp(String ip, int port) {
        remoteVideoIp = ip;
        videoTxPort = port;
    }

    public void setAudioCodec(CodecIns codec) {
        audioCodec = codec;
    }

    public void setVideoCodec(CodecIns codec) {
        videoCodec = codec;
    }

    public int start() {
        voeRunning_ = audio;
        vieRunning_ = videoInited && (sendVideo || receiveVideo);
        return 0;
    }

    public int stop() {
        voeRunning_ = false;
        vieRunning_ = false;
        return 0;
    }

    public boolean isRunning() {
        return voeRunning_ || vieRunning_;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public int SetMute(int channel, boolean mute) {
        return channel == audioChannel ? 0 : -1;
    }

    public void switchToAudio() {
        sendVideo = false;
        receiveVideo = false;
        vieRunning_ = false;
    }

    public void switchToVideo() {
        sendVideo = true;
        receiveVideo = true;
        vieRunning_ = videoInited && voeRunning_;
    }

    public void stopVie() {
        vieRunning_ = false;
    }

    public void dispose() {
        stop();
        videoInited = false;
    }
}
