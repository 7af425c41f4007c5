package com.mobile.voip.sdk.callback;

/**
 *         MobileVoIP拨打呼叫状态回调
 */
public interface VoIPCallStateCallBack {
    /**
     *当前正在呼叫状态：正在创建呼叫等待被叫接受
     */
	void onCallProceeding(int session);

    /**
     * Each session parameter is the call id, following the onCallReBuildResult doc.
     */
    void onCallAlerting(int session);

    void onCallAnswered(int session);

    void onCallReleased(int session);

    /**
     * reason is why the call session failed.
     */
    void onMakeCallFailed(int session, int reason);

    /** 呼叫转移结果 **/  
    void onReceiveCallSwitch(int session);
    
    /** 呼叫重建结果   session呼叫id   result重建结果 **/  
    void onCallReBuildResult(int session, int result);
    
    void onStopCallAlerting(int session);
}
