package com.mobile.voip.sdk.voipengine;

public class VoIPMsgSSRC {
    public String type = "";    //string, "ssrc", used by Jason lib
    public int session = 0;    //integer,
    public int channel = 0;    //integer, render channel id ,0~9
    public String ssrc = "";    //string[in quotation marks]
}//VoIPMsgSSRC
