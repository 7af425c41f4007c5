package com.mobile.voip.sdk.voipengine;

public class VoIPMsgLogin {
    public String type = "";    //string, "regist", used by Jason lib
    public String result = "";//	string, "success" or "failure"
    public String reason = "";//	string

};//VoIPMsgLogin
