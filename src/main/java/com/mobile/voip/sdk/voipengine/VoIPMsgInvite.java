package com.mobile.voip.sdk.voipengine;

public class VoIPMsgInvite {
    public String type = "";//	string,"invite", consts
    public int session = 0;	//integer, session number, determined by server, 4 hex digits, 0x0~0xFFFF(0-65535)
    public String from = "";	//string, caller number, maybe empty
    public String display = "";	//string, caller name, maybe empty
    public String to = "";	//string, callee number, including domain
    public int  callType = 0;  // 取值：0/1，0为语音呼叫，1为视频呼叫
};//VoIPMsgInvite
