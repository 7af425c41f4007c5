/*
 * Callbacks, registered via RegisterVideoObserver, reporting key-frame requests, send and receive
 * rate changes and incoming codec changes, each keyed by call sequence.
 */
package com.mobile.voip.sdk.voipengine;

import com.mobile.voip.sdk.mediaengine.VideoCodecInst;

public interface VideoObserver {

    // 请求指定通话、通道重新生成关键帧
    void requestNewKeyFrame(int callSeq, int chn);

    // 发送码流变化的回调
    void outgoingRate(int callSeq, int iBandWidth, int iEnvelopeBandWidth, int bRequestNewKeyFrame);

    // 接收码流变化的回调
    void incomingRate(int callSeq, int iBandWidth, int iEnvelopeBandWidth, int bRequestNewKeyFrame);

    // 接收某路视频码流的编码参数变化后的回调
    void incomingCodecChanged(int callSeq, int chn, VideoCodecInst pVideoCodecInst);
};//VideoObserver
