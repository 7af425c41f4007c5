/*
 * Holds the state of one call: its sequence number, type, callee number, status, mute flags, and
 * the SurfaceViews for local preview and remote video. The five-argument constructor creates views
 * by call type: a 1v1 video call gets one local and one remote view, and a video conference gets
 * one local view plus one remote view per allowed channel, up to 20. Remote view and SSRC lookups
 * take a channel index that is checked against iRemoteChnlNum. setRemoteSSRC keeps each SSRC on at
 * most one channel.
 */
package com.mobile.voip.sdk.voipengine;

import android.content.Context;
import android.view.SurfaceView;

import com.mobile.voip.sdk.callback.VoIP;

import java.util.concurrent.locks.ReentrantLock;

/**
 * VoIP呼叫
 */
public class CallSession {

    /**
     * Size of the remote view and SSRC arrays, and the upper limit on the conference channel
     * count.
     */
    private final int iMaxVideoRecvChnl = 20;

    private int callSeq = -1;// VoIP呼叫序列号，-1 为无效值,通话标识
    private int callStatus = 0;//连接状态
    private VoIP.CallType callType;//呼叫类型
    private String strCalleeNumber;//被叫号码
    private final ReentrantLock lockSurfaceView = new ReentrantLock();
    private SurfaceView svLocal = null;
    private SurfaceView[] svRemote = new SurfaceView[iMaxVideoRecvChnl];
    private String[] strRemoteSSRC = new String[iMaxVideoRecvChnl];
    private Context context;

    /**
     * Bound used by every channel index check; it stays 6 unless the conference constructor sets
     * it.
     */
    private int iRemoteChnlNum = 6; //远端视频通道个数
    private boolean bInputMute = false;//麦克风静音
    private boolean bOutputMute = false;//扬声器静音

    /**
     * Stores no context and creates no SurfaceViews, so the local and remote view getters return
     * null.
     */
    public CallSession(int callSeq, VoIP.CallType callType, String callNum) {
        this.callSeq = callSeq;
        this.callType = callType;
        this.strCalleeNumber = callNum;
    }

    public CallSession(int callSeq, VoIP.CallType callType, String calleeNumber, Context context, int nMaxRemoteVideoNum) {
        this.callSeq = callSeq;
        this.callType = callType;
        this.strCalleeNumber = calleeNumber;
        this.context = context;

        // For 1v1 video only slot 0 gets a remote view while iRemoteChnlNum stays 6, so channels 1
        // to 5 pass the range check and return null; other call types create no views.
        if (VoIP.CallType.CALLTYPE_1V1_VIDEO == this.callType) {
            svLocal = new SurfaceView(context);
            svRemote[0] = new SurfaceView(context);
        } else if (VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO == this.callType) {
            //控制远端视频通道数目
            svLocal = new SurfaceView(context);
            // Clamps the requested count to the array size, e.g. 30 gives 20 and 4 gives 4, so the
            // loop below never indexes past svRemote.
            iRemoteChnlNum = (nMaxRemoteVideoNum > iMaxVideoRecvChnl) ? iMaxVideoRecvChnl : nMaxRemoteVideoNum;
            int index = 0;
            while (index < iRemoteChnlNum) {
                svRemote[index] = new SurfaceView(context);
                index++;
            }
        }

    }

    /**
     * Builds a new local view on the stored context; after this getLocalPreviewSurfaceView returns
     * the new view, not the earlier one.
     */
    public SurfaceView renewLocalPreviewSurfaceview(){
        svLocal = new SurfaceView(context);
        return svLocal;
    }


    public String getCalleeName() {
        return strCalleeNumber;
    }

    public void setCallSeq(int callSeq) {
        this.callSeq = callSeq;
    }

    public VoIP.CallType getCallType() {
        return callType;
    }

    public String getCalleeNumber() {
        return strCalleeNumber;
    }

    public int getCallSeq() {
        return callSeq;
    }

    public void setCallState(int callStatus) {
        this.callStatus = callStatus;
    }

    public int getCallState() {
        return callStatus;
    }

    /**
     * An index outside 0 to iRemoteChnlNum-1 returns null instead of throwing.
     */
    public SurfaceView getRemoteRenderSurfaceView(int renderChnl) {
        if (renderChnl < 0 || renderChnl >= iRemoteChnlNum)
            return null;

        return this.svRemote[renderChnl];
    }


    public SurfaceView getLocalPreviewSurfaceView() {
        return this.svLocal;
    }

    /**
     * Puts the SSRC on this channel and blanks any other channel holding an equal string, e.g.
     * channel 0 has "A", then setRemoteSSRC(2, "A") leaves channel 0 as "" and channel 2 as "A";
     * an out-of-range channel is ignored, and a null SSRC blanks no other channel.
     */
    public void setRemoteSSRC(int renderChnl, String strSSRC) {
        if (renderChnl < 0 || renderChnl >= iRemoteChnlNum)
            return;

        strRemoteSSRC[renderChnl] = strSSRC;
        int i = 0;
        while (i < iRemoteChnlNum) {
            if (i != renderChnl) {
                if (strRemoteSSRC[i] != null && strSSRC != null) {
                    if (strRemoteSSRC[i].equals(strSSRC)) {
                        strRemoteSSRC[i] = "";
                    }

                }
            }
            i++;
        }//while(i < iRemoteChnlNum)


    }

    /**
     * Out of range gives an empty string, while an in-range channel never set gives null.
     */
    public String getRemoteSSRC(int renderChnl) {
        if (renderChnl < 0 || renderChnl >= iRemoteChnlNum)
            return "";
        return strRemoteSSRC[renderChnl];
    }

    public int getVideoRecvChnlNum() {
        return this.iRemoteChnlNum;
    }

    public boolean isInputMute() {
        return bInputMute;
    }

    public void setInputMute(boolean bInputMute) {
        this.bInputMute = bInputMute;
    }

    public boolean isOutputMute() {
        return bOutputMute;
    }

    public void setOutputMute(boolean bOutputMute) {
        this.bOutputMute = bOutputMute;
    }
}//CallSession
