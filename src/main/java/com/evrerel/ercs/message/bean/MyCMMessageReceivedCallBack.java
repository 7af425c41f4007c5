/*
 * Implements the SDK's message-received callback with an empty body for every event, so an
 * instance accepts each notification and discards it. equals and hashCode depend only on flag.
 * flag is private and never reassigned, so it is always "same". As a result, any two instances are
 * equal and share one hash code, and any collection that checks equality will treat every instance
 * as the same listener.
 */
package com.evrerel.ercs.message.bean;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.List;

public class MyCMMessageReceivedCallBack implements CMChatListener.CMMessageReceivedCallBack {
    /**
     * Never changed after initialisation; it is the only state compared by equals and hashCode.
     */
    private String flag="same";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MyCMMessageReceivedCallBack that = (MyCMMessageReceivedCallBack) o;

        // True when both flags are null or both are equal strings. Here that is always true for
        // two instances of this class.
        return !(flag != null ? !flag.equals(that.flag) : that.flag != null);

    }

    @Override
    public int hashCode() {
        // Matches equals: equal flags give equal hash codes.
        return flag != null ? flag.hashCode() : 0;
    }

    @Override
    public void onReceivedChatMessage(CMMessage cmMessage) {

    }

    @Override
    public void onReceivedToPullMessages(CMMessage cmMessage, int i) {

    }

    @Override
    public void onReceivedGroupChatMessage(CMMessage cmMessage) {

    }

    @Override
    public void onReceivedCreateGroupMessage(CMMessage cmMessage, CMGroup cmGroup) {

    }

    @Override
    public void onReceivedExitGroupMessage(CMMessage cmMessage, String s) {

    }

    @Override
    public void onReceivedKickMemberMessage(CMMessage cmMessage, String s, List<CMMember> list) {

    }

    @Override
    public void onReceivedSetGroupNameMessage(CMMessage cmMessage, String s, String s1) {

    }

    @Override
    public void onReceivedMemberNickChangedMessage(CMMessage cmMessage, String s, String s1) {

    }

    @Override
    public void onReceivedInvitationMessage(CMMessage cmMessage) {

    }

    @Override
    public void onReceivedGroupDestoryedMessage(CMMessage cmMessage) {

    }

    @Override
    public void onReceivedAddMembersMessage(CMMessage cmMessage, String s, List<CMMember> list) {

    }

    @Override
    public void onReceivedSystemMessage(SystemMessage systemMessage) {

    }

    @Override
    public void onReceivedAckMessage(AckMessage ackMessage) {

    }

    @Override
    public void onReceivedConversationReaded(String s) {

    }

    @Override
    public void onReceivedConversationDeleted(String s) {

    }

    @Override
    public void onReceivedSMS2Message(String s) {

    }

    @Override
    public void onReceivedOwnerChangedMessage(CMMessage cmMessage, String s, CMMember cmMember) {

    }

    @Override
    public void onReceivedAdminChangedMessage(CMMessage cmMessage) {

    }

    @Override
    public void onReceivedJoinRequestMessage(CMMessage cmMessage) {

    }


}
