/*
 * Groups the callback interfaces the SDK uses to report incoming messages, connection state,
 * asynchronous results and message-send progress. CMMessageReceivedCallBack has one method per
 * kind of incoming message or group event. CallBack reports success, progress and errors for a
 * single CMMessage. CMCallBack supplies the Parcelable part of CallBack, so subclasses implement
 * only the three message methods.
 */
package com.selrilin.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;

import java.util.List;

public class CMChatListener {

    /**
     * One method per incoming kind. Group events pass the CMMessage together with values pulled
     * from it, such as the group id, members, owner or nick.
     */
    public interface CMMessageReceivedCallBack {
        public void onReceivedChatMessage(CMMessage chatMessage);

        /**
         * 群聊消息
         */
        public void onReceivedGroupChatMessage(CMMessage message);

        public void onReceivedSMS2Message(String message);

        public void onReceivedAckMessage(AckMessage ackMessage);

        void onReceivedKickMemberMessage(CMMessage message, String groupId, List<CMMember> members);

        void onReceivedToPullMessages(CMMessage message, int count);

        void onReceivedAddMembersMessage(CMMessage message, String groupId, List<CMMember> members);

        void onReceivedExitGroupMessage(CMMessage message, String groupId);

        void onReceivedGroupDestoryedMessage(CMMessage message);

        void onReceivedInvitationMessage(CMMessage message);

        void onReceivedJoinRequestMessage(CMMessage message);

        void onReceivedOwnerChangedMessage(CMMessage message, String groupId, CMMember owner);

        void onReceivedMemberNickChangedMessage(CMMessage message, String groupId, String nick);

        void onReceivedCreateGroupMessage(CMMessage message, CMGroup group);

        void onReceivedSetGroupNameMessage(CMMessage message, String groupId, String groupName);

        void onReceivedAdminChangedMessage(CMMessage message);

        void onReceivedSystemMessage(SystemMessage message);

        void onReceivedConversationDeleted(String address);

        void onReceivedConversationReaded(String address);

    }

    public interface OnPortListener {
        public void onResult(int port);
    }

    public interface OnCMListener {
        public void onSuccess();

        public void onFailed(String errorMessage);
    }

    /**
     * Adds a step reported when the server address has been loaded, on top of the success and
     * failure of OnCMListener.
     */
    public interface OnCMLoginListener extends OnCMListener {
        public void onServerAddressLoaded();
    }

    public interface OnGroupListener {
        public void onSuccess(List<CMGroup> cmGroup);

        public void onFailed(String errorMessage);
    }

    public interface OnContactListener {
        public void onSuccess(List<CMContact> contacts);

        public void onFailed(String errorMessage);
    }

    /**
     * Extends Parcelable, so implementers must also supply describeContents and writeToParcel.
     */
    public interface CallBack extends Parcelable {
        void onSuccess(CMMessage cmMessage);

        void onProgress(CMMessage cmMessage, int progress);

        void onError(CMMessage cmMessage, String error);
    }

    public interface OnConnectionListener {

        void onReConnected();

        void onDisConnected();

        void onAccountConflict();

        void onAccountReconnectAccountDisabled();

        void onAccountReconnectNotAuthorized();

        void onAccountDestroyed(String jid);
    }

    /**
     * Re-declares the three callbacks as abstract and answers Parcelable with no content flags and
     * an empty write, so none of the callback's state goes into a parcel.
     */
    public static abstract class CMCallBack implements CallBack {

        @Override
        public abstract void onSuccess(CMMessage cmMessage);

        @Override
        public abstract void onProgress(CMMessage cmMessage, int progress);

        @Override
        public abstract void onError(CMMessage cmMessage, String error);

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

}
