/*
 * Stand-in for com.mobile.voip.sdk.voipengine.MediaCodecVideoDecoder, the hardware H.264 decoder
 * that the native engine (libvoipengine) drives through JNI. VoIPEngine only keeps an array of
 * them; no video is decoded here.
 */
package com.mobile.voip.sdk.voipengine;

public class MediaCodecVideoDecoder {
}
