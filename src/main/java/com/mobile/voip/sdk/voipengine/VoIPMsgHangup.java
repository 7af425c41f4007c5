package com.mobile.voip.sdk.voipengine;

public class VoIPMsgHangup {
    public String type = "";    //string, "hangup", used by Jason lib
    public int session = 0;    //integer, session number, determined by server, 4 hex digits, 0x0~0xFFFF(0-65535)
    public int result = 0;    //integer, result value, 0(success), other(failure)
    public String reason = "";    //string[in quotation marks], result string for hangup operation on success, error str for result on failure(>0), lead by "MCUVCS:"
}//VoIPMsgHangup
