package com.mobile.voip.sdk.callback;

/**
 *         MobileVoIP拨打呼叫状态回调
 */
public interface VoIPCallStateCallBack {
    /**
     *当前正在呼叫状态：正在创建呼叫等待被叫接受
     */
	void onCallProceeding(int i);

    /**
     * Each i parameter is the call id, following the onCallReBuildResult doc.
     */
    void onCallAlerting(int i);

    void onCallAnswered(int i);

    void onCallReleased(int i);

    /**
     * j is the failure reason for call i.
     */
    void onMakeCallFailed(int i, int j);

    /** 呼叫转移结果 **/  
    void onReceiveCallSwitch(int j);
    
    /** 呼叫重建结果   i呼叫id   j重建结果 **/  
    void onCallReBuildResult(int i, int j);
    
    void onStopCallAlerting(int i);
}
