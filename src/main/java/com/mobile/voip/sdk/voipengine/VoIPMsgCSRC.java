package com.mobile.voip.sdk.voipengine;

public class VoIPMsgCSRC {
    public String type = "";    //string, "csrc", used by Jason lib
    public int session = 0;    //integer, session number, 4 hex digits, 0x0~0xFFFF(0-65535) ,invalid(CSRC) or valid(csrc)
    public int channel = 0;    //integer, render channel id ,0~9
    public String csrc = "";    //string[in quotation marks]
    public int added = 0;    //integer,0:added, 1:others, 0x0~0xFFFF(0-65535)
}//VoIPMsgCSRC
