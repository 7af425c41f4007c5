/*
 * Carries one conference push: its conference id and the participants' latest states. The lookup
 * scans the list linearly by phone number and returns the first match.
 */
package com.evrerel.ercs.conference.bean;

import java.util.Iterator;
import java.util.List;

/**
 * 接收会议信息体
 */
public class ConferencePushMessage {

    /**
     * 会议ID
     */
    public String conferenceId = "";
    /**
     * 参会人员最新状态
     */
    public List<ParticipantInfo> participantList = null;

    /**
     * 获取指定用户的状态信息
     * @param uid
     * @return
     */
    public ParticipantInfo getParticipantByUid(String uid) {
        ParticipantInfo info;
        // Returns null both when the list was never set and when no entry matches.
        if (participantList != null) {
            for (Iterator<ParticipantInfo> it = participantList.iterator(); it.hasNext(); ) {
                info = it.next();
                if (info.getPhoneNum().equals(uid)) {
                    return info;
                }
            }
        }
        return null;
    }
}
