package com.mobile.voip.sdk.voipengine;

public class VoIPMsgRing {
    public String type = "";    //string, "ring", used by Jason lib
    public int session = 0;    //integer, session number, 4 hex digits, 0x0~0xFFFF(0-65535)
    public String from = "";    //string, caller number, maybe empty
    public String display = "";    //string, caller name, maybe empty
    public String to = "";    //string, callee number, including domain
    public int media = 0;    //integer, media type, 1(audio), 2(video)
}//VoIPMsgRing
