package com.evrerel.ercs.talk.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 会议信息：主题、接入号、创建者号码、开始时间、是否锁定、是否视频会议，
 * 以及会议详情中的成员列表和视频窗口序号到SSRC的映射。
 * 会以fastjson缓存到偏好设置中，所以保留无参构造和全部setter。
 */
public class ConfernceData {

    private String confName;
    private String confNumber;
    private String createPhone;
    private String time;
    private int islock;
    private int video;
    private List<ConferenceMember> conferMemberList = new ArrayList<ConferenceMember>();
    private LinkedHashMap<String, String> conferMemberSsrc = new LinkedHashMap<String, String>();

    public ConfernceData() {
    }

    /**
     * @param subject     会议主题
     * @param accessCode  会议接入号
     * @param createPhone 创建者号码
     * @param startTime   开始时间
     * @param lock        1 已锁定，0 未锁定
     * @param video       1 视频会议，其它为语音会议
     */
    public ConfernceData(String subject, String accessCode, String createPhone, String startTime, int lock, int video) {
        this.confName = subject;
        this.confNumber = accessCode;
        this.createPhone = createPhone;
        this.time = startTime;
        this.islock = lock;
        this.video = video;
    }

    public String getConfName() {
        return confName;
    }

    public void setConfName(String confName) {
        this.confName = confName;
    }

    public String getConfNumber() {
        return confNumber;
    }

    public void setConfNumber(String confNumber) {
        this.confNumber = confNumber;
    }

    public String getCreatePhone() {
        return createPhone;
    }

    public void setCreatePhone(String createPhone) {
        this.createPhone = createPhone;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getIslock() {
        return islock;
    }

    public void setIslock(int islock) {
        this.islock = islock;
    }

    public int getVideo() {
        return video;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    /**
     * 会议的呼叫类型：视频会议为3（CALLTYPE_CONFERENCE_VIDEO），否则为2（CALLTYPE_CONFERENCE_AUDIO）
     */
    public int getCallType() {
        return video == 1 ? 3 : 2;
    }

    public List<ConferenceMember> getConferMemberList() {
        return conferMemberList;
    }

    public void setConferMemberList(List<ConferenceMember> conferMemberList) {
        this.conferMemberList = conferMemberList == null ? new ArrayList<ConferenceMember>() : conferMemberList;
    }

    public LinkedHashMap<String, String> getConferMemberSsrc() {
        return conferMemberSsrc;
    }

    public void setConferMemberSsrc(LinkedHashMap<String, String> conferMemberSsrc) {
        this.conferMemberSsrc = conferMemberSsrc == null ? new LinkedHashMap<String, String>() : conferMemberSsrc;
    }

    @Override
    public String toString() {
        return "ConfernceData{confName=" + confName + ", confNumber=" + confNumber
                + ", createPhone=" + createPhone + ", time=" + time + ", islock=" + islock
                + ", video=" + video + ", members=" + conferMemberList.size() + "}";
    }
}
