/*
 * Holds one participant's state: number, status code (see ConfConstant), speaking, caller, mute,
 * and begin and end strings. The constructor reads a fastjson query object. parsePushMessage then
 * overlays an org.json push object.
 */
package com.evrerel.ercs.conference.bean;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.common.utils.MyLogger;

import org.json.JSONException;

/**
 * 接收PUSH返回的与会人员信息
 */
public class ParticipantInfo {

    /**
     * 被叫号码
     */
    private String phoneNum;

    /**
     * 状态
     */
    private String status;
    /**
     * 是否发言
     */
    private boolean speak;
    /**
     * 是否是主持人
     */
    private boolean iscaller;
    /**
     * 是否被禁言
     */
    private boolean mute;

    /**
     * 开始时间
     */
    private String begin;

    /**
     * 结束时间
     */
    private String end;

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isSpeak() {
        return speak;
    }

    public void setSpeak(boolean speak) {
        this.speak = speak;
    }

    public boolean isIscaller() {
        return iscaller;
    }

    public void setIscaller(boolean iscaller) {
        this.iscaller = iscaller;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * The constructor sets only the number and state; the boolean fields start false and begin and
     * end start null. As the only constructor, it means every instance starts from a fastjson
     * object.
     */
    public ParticipantInfo(JSONObject jobj) {
        this.phoneNum = jobj.getString("number");
        this.status = jobj.getString("state");
    }

    @Override
    public String toString() {
        return "ParticipantInfo [phoneNum=" + phoneNum + ", status=" + status + ", speak=" + speak + ", iscaller=" + iscaller + ", mute=" + mute + ", begin=" + begin + ", end=" + end + "]";
    }

    /**
     * Each key is optional and only keys present overwrite a field. Booleans go through
     * Boolean.parseBoolean, so any text other than "true" in any letter case, such as "1", gives
     * false.
     */
    public void parsePushMessage(org.json.JSONObject jobj) {
        try {
            if (jobj.has("callee")) {
                this.phoneNum = jobj.getString("callee");
            }
            if (jobj.has("status")) {
                this.status = jobj.getString("status");
            }
            if (jobj.has("speak")) {
                this.speak = Boolean.parseBoolean(jobj.getString("speak"));
            }
            if (jobj.has("iscaller")) {
                this.iscaller = Boolean.parseBoolean(jobj.getString("iscaller"));
            }
            if (jobj.has("begin")) {
                this.begin = jobj.getString("begin");
            }
            if (jobj.has("mute")) {
                this.mute = Boolean.parseBoolean(jobj.getString("mute"));
            }
            if (jobj.has("end")) {
                this.end = jobj.getString("end");
            }
        } catch (JSONException e) {
            MyLogger.getLogger("all").e("", e);
        }
    }
}
