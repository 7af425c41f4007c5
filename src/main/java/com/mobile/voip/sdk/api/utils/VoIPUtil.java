/*
 * Probes hardware by briefly using it. The camera check opens and at once releases the default
 * camera. The microphone check initializes WebRtcAudioRecord, starts it and reads one buffer
 * before stopping.
 */
package com.mobile.voip.sdk.api.utils;

import android.hardware.Camera;

import org.mediasdk.voiceengine.WebRtcAudioRecord;

/**
 * VoIP工具类，主要是判断一些客户端硬件可用性
 */
public class VoIPUtil {

    private static final MyLogger logger = MyLogger.getLogger("VoIPInit");

    @SuppressWarnings("deprecation")
    public static boolean isCameraAvailable() {
        // Camera.open throws when the camera is busy or unavailable and returns null when no
        // default camera exists; either gives false, and a camera that opened is released so it
        // stays free for the caller.
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
        } catch (Exception e) {
            logger.e("open camera Error , " + e.getMessage());
        }
        if (mCamera == null) {
            logger.e("camera is null ");
            return false;
        } else {
            mCamera.release();
        }
        return true;
    }

    public static boolean isMicAvailable() {
        WebRtcAudioRecord mWebRtcAudioRecord = new WebRtcAudioRecord();
        boolean isMICAvaliable = true;

        // Each stage reports -1 on failure, and any failing stage makes the result false;
        // StopRecording runs on every path after a successful init.
        int ret = mWebRtcAudioRecord.InitRecording(7, 44100);
        if (-1 == ret) {
            logger.e("isMicAvaliable ,Failed to init audio record");
            isMICAvaliable = false;
        } else {
            ret = mWebRtcAudioRecord.StartRecording();
            if (-1 == ret) {
                logger.e("isMicAvaliable ,Failed to start audio record");
                isMICAvaliable = false;
                mWebRtcAudioRecord.StopRecording();
            } else {
                int buffSize = 100;
                // Getting fewer than the 100 requested units back counts as a failed read.
                ret = mWebRtcAudioRecord.RecordAudio(buffSize);
                if (buffSize > ret) {
                    logger.e("isMicAvaliable ,Failed to get audio record data");
                    isMICAvaliable = false;
                    mWebRtcAudioRecord.StopRecording();
                } else {
                    logger.e("isMicAvaliable , already get the audio record data");
                    mWebRtcAudioRecord.StopRecording();
                }
            }
        }
        return isMICAvaliable;
    }
}
