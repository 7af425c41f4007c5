/*
 * Runs group-chat operations against the IM SDK's group manager and keeps the local group rows,
 * conversations and messages in step with them. Create, invite, kick and rename each call the SDK
 * first, then update the stored GroupEQ row and write a local notice message (content type 4) into
 * the group's conversation. Quit instead hides the conversation and deletes its messages. Each of
 * these five posts a GroupEditEvent with EDIT_SUCCESS or EDIT_FAIL. The two create methods run on
 * the caller's thread and return the stored group or null; the other three, along with the
 * saved-list loop, run on the app executor. The saved flag is synced with the server over HTTP.
 */
package com.evrerel.ercs.message.manager;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.message.GroupEditEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.service.MessageReceiver;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.SdkUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;

public class GroupManager {
    private static final String TAG = "GroupManager" ;
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static GroupManager mGroupManager ;

    private GroupManager() {

    }

    /**
     * :获取实例
     */
    public static GroupManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops a second
        // instance when two threads pass the outer check at the same time.
        if (mGroupManager == null) {
            synchronized (GroupManager.class) {
                if (mGroupManager == null) {
                    mGroupManager = new GroupManager();
                }
            }
        }
        return mGroupManager;
    }

    /**
     * 处理邮件联系人，针对公共账号或无uid邮件联系人，在群成员的名字中添加@,"@"为上标显示
     *
     * @param groupName 群名称
     */
    public SpannableString parseMailGroupName(String groupName) {

        // At most four '@' characters are styled: the first two before a full-width comma, one
        // before a final "等", and one that ends the name. An '@' at index 0 is never styled
        // because every check needs an index above 0.
        SpannableString spannableString  = new SpannableString(groupName);
        //针对处理@12345，这种格式
        int index = groupName.indexOf("@，");
        if (index > 0) {
            //修改上标
            spannableString.setSpan(new   SuperscriptSpan() ,index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 上标
            spannableString.setSpan(new  RelativeSizeSpan(0.5f) ,index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
        }
        // Searching from index + 1 finds the second "@，". When none was found, index is -1, so the
        // search starts at 0 and again finds nothing.
        int index2 = groupName.indexOf("@，", index + 1);
        if (index2 > 0) {
            spannableString.setSpan(new   SuperscriptSpan() ,index2, index2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 上标
            spannableString.setSpan(new  RelativeSizeSpan(0.5f) ,index2, index2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
        }

        //针对等
        int index3 = groupName.lastIndexOf("@等");
        // Example "张三@，李四@，王五@等" (length 12): the first two searches give 2 and 6, and this one
        // gives 10 == 12 - 2, so the '@' at 10 is styled.
        if (index3 > 0) {
            if (index3 == groupName.length() - 2) {
                spannableString.setSpan(new   SuperscriptSpan() ,index3, index3 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 上标
                spannableString.setSpan(new  RelativeSizeSpan(0.5f) ,index3, index3 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
            }
        }
        //针对结尾的@
        int index4 = groupName.lastIndexOf("@");
        if (index4 > 0) {
            // In the example above the last '@' is at 10, not 11, so this branch styles nothing.
            // Only an '@' in the final position qualifies.
            if (index4 == groupName.length() - 1) {
                spannableString.setSpan(new   SuperscriptSpan() ,index4, index4 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 上标
                spannableString.setSpan(new  RelativeSizeSpan(0.5f) ,index4, index4 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小
            }
        }


        return spannableString;
    }
    /**
     * :创建群聊
     * @param members 群成员列表
     */
    public GroupEQ creatGroupChat(final String subject,final String pinyin, final String create_uid,String creatorName, final List<CMMember> members) {

        // Any exception, whether from the SDK, number parsing or the database, takes the catch
        // path. That path logs, posts a failure event with an empty group id and returns null.
        try {
            long guid = 0;
            // Runs on the caller's thread. The returned group supplies the id, the member list and
            // the creation date used below.
            CMGroup cmGroup = CMIMHelper.getCmGroupManager().createGroup(subject, pinyin, create_uid, members);
            // The creation date string is parsed as a long guid. When it is empty the guid is 0,
            // which later selects the current time instead.
            if (TextUtils.isEmpty(cmGroup.getCreationDate())) {
                guid = 0;
            } else {
                guid = Long.valueOf(cmGroup.getCreationDate());
            }
            //创建群组记录
            GroupEQ group = new GroupEQ();
            group.setChairman(creatorName);
            group.setGroup_id(cmGroup.getGroupId());
            // Member uids come from the group the SDK returned, not from the members argument.
            group.setMembers(MsgUtils.getGroupMembersUid(cmGroup.getMembers(), null));
            group.setSubject(subject);
            group.setPortrait("");
            // A non-zero guid is converted by restoreGuidToTime, and the result is parsed as a
            // millisecond time.
            group.setCreate_time(guid == 0 ? System.currentTimeMillis() : Long.valueOf(SdkUtils.restoreGuidToTime(guid)).longValue());
            // Save 0 means not saved. getSaveGroupFromServer sets 1 for groups on the server's
            // saved list.
            group.setSave(0);
            GroupDaoHelper.getInstance().addData(group);
            //创建群组消息

            Message message = new Message();
            message.setPacket_id(cmGroup.getGroupId());
            // Type 1 makes sure a conversation exists for the group id. Its numeric id, turned
            // into a string, links the message to it.
            message.setConversation_id(MsgUtils.createConvertionIfNoExits(group.getGroup_id(), 1).getId() + "");
            // The address uses the current user's id and corporation id joined by '_', the same
            // form used for uids in kickGroupMember.
            message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setSend_recv(0);
            message.setTime(guid == 0 ? new Date() : new Date(Long.valueOf(SdkUtils.restoreGuidToTime(guid))));
            message.setGuid(guid);
            message.setStatus(2);

            // Every local group notice in this class uses these values: send_recv 0, status 2,
            // content type 4, unread and no task.
            message.setContent_type(4);
            message.setContent("你邀请" + MsgUtils.getGroupMembersName(group.getMembers()) + "加入群聊");

            message.setRead(0);
            message.setTask(0); // group消息，不使用任务功能
            MessageDaoHelper.getInstance().addData(message);

            // The success event carries the new group id and no payload.
            EventBus.getDefault().post(new GroupEditEvent(group.getGroup_id(), null, GroupEditEvent.GROUP_CREATE, GroupEditEvent.EDIT_SUCCESS));
            return group;
        } catch (Exception e) {
            MyLogger.getLogger().e("CreateGroupFailed:" + e.toString());
            EventBus.getDefault().post(new GroupEditEvent("", null, GroupEditEvent.GROUP_CREATE, GroupEditEvent.EDIT_FAIL));
            return null;
        }
    }

    /**
     * :创建群聊(除群主外其他人不可邀请别人入群)
     * @param members 群成员列表
     */
    public GroupEQ creatGroupChatNotChairMan(final String subject,final String pinyin, final String create_uid,String creatorName, final List<CMMember> members, boolean isRecv) {

        // Same flow as creatGroupChat, except that no create time is stored and the notice text
        // depends on isRecv.
        try {
            CMGroup cmGroup = CMIMHelper.getCmGroupManager().createGroup(subject, pinyin, create_uid, members);
            //创建群组记录
            GroupEQ group = new GroupEQ();
            // The first entry of members names the inviter for the receiver's text. An empty list
            // throws here, and the catch block turns that into a failure event.
            String nick = members.get(0).getMemberNick();
            group.setChairman(creatorName);
            group.setGroup_id(cmGroup.getGroupId());
            group.setMembers(MsgUtils.getGroupMembersUid(cmGroup.getMembers(), null));
            group.setSubject(subject);
            group.setPortrait("");
            group.setSave(0);
            GroupDaoHelper.getInstance().addData(group);
            //创建群组消息

            Message message = new Message();
            message.setPacket_id(cmGroup.getGroupId());
            message.setConversation_id(MsgUtils.createConvertionIfNoExits(group.getGroup_id(), 1).getId() + "");
            message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setSend_recv(0);
            long guid = 0;
            if (TextUtils.isEmpty(cmGroup.getCreationDate())) {
                guid = 0;
            } else {
                guid = Long.valueOf(cmGroup.getCreationDate());
            }
            message.setTime(guid == 0 ? new Date() : new Date(Long.valueOf(SdkUtils.restoreGuidToTime(guid))));
            message.setGuid(guid);
            message.setStatus(2);

            message.setContent_type(4);

            // On the receiving side the text reads "nick invited you and others to join". The
            // current user's id is passed to the two-argument getGroupMembersName; the inviting
            // side uses the same text as creatGroupChat.
            if(isRecv){ //接收人
                message.setContent(nick + "邀请你和" + MsgUtils.getGroupMembersName(group.getMembers(), AccountManager.getInstance().getAccount().getUserId()) + "加入群聊");
            }else{ //邀请人
                message.setContent("你邀请" + MsgUtils.getGroupMembersName(group.getMembers()) + "加入群聊");
            }

            message.setRead(0);
            message.setTask(0); // group消息，不使用任务功能
            MessageDaoHelper.getInstance().addData(message);

            EventBus.getDefault().post(new GroupEditEvent(group.getGroup_id(), null, GroupEditEvent.GROUP_CREATE, GroupEditEvent.EDIT_SUCCESS));
            return group;
        } catch (Exception e) {
            MyLogger.getLogger().e("CreateGroupFailed:" + e.toString());
            EventBus.getDefault().post(new GroupEditEvent("", null, GroupEditEvent.GROUP_CREATE, GroupEditEvent.EDIT_FAIL));
            return null;
        }
    }


    /**
     * :邀请人加入群聊
     * @param members 被邀请的群成员/好友列表
     */
    public  void  inviteMembersToGroup(final String group_id,final List<CMMember> members){

        // The work runs on the app executor, so this method returns at once. Callers learn the
        // outcome only through the GROUP_INVITE event.
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                try{
                    // The SDK returns a guid for the invite. A value of 0 selects the current time
                    // for the notice.
                    long guid = CMIMHelper.getCmGroupManager().inviteMembersToGroup(group_id, members);
                    //添加群成员
                    GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(group_id);
                    // Local changes happen only when the group is stored. The SDK invite has
                    // already gone through either way.
                    if(group != null){
                        // The invited members are merged into the stored uid list before the row
                        // is updated.
                        group.setMembers(MsgUtils.getGroupMembersUidAdded(group.getMembers(), members));
                        GroupDaoHelper.getInstance().updateData(group);
                        //创建邀请群成员消息
                        Message message = new Message();
                        message.setPacket_id(group.getGroup_id());
                        message.setConversation_id(MsgUtils.createConvertionIfNoExits(group.getGroup_id(), 1).getId() + "");
                        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());

                        message.setSend_recv(0);
                        message.setTime(guid == 0 ? new Date() : new Date(Long.parseLong(SdkUtils.restoreGuidToTime(guid))));
                        message.setGuid(guid);
                        message.setStatus(2);

                        message.setContent_type(4);
                        // The notice names only the newly invited members, not the whole group.
                        message.setContent("你邀请" + MsgUtils.getGroupMembersName(MsgUtils.getMembersFromList(members)) + "加入群聊");

                        message.setRead(0);
                        message.setTask(0); // group消息，不使用任务功能
                        MessageDaoHelper.getInstance().addData(message);
                    }
                    // Called with the group id whether or not a local row was found.
                    HeadImgCreate.clearAvatarMultiBitmap(group_id);
                    // If the group is not stored locally, group is null here and the success
                    // event carries no member list.
                    EventBus.getDefault().post(new GroupEditEvent(group_id, group != null ? group.getMembers() : null, GroupEditEvent.GROUP_INVITE, GroupEditEvent.EDIT_SUCCESS));
                }catch (Exception e){
                    MyLogger.getLogger().e("TAG:" + e.toString());
                    // The failure event keeps the group id, so listeners can tell which group's
                    // invite failed.
                    EventBus.getDefault().post(new GroupEditEvent(group_id, null, GroupEditEvent.GROUP_INVITE, GroupEditEvent.EDIT_FAIL));
                }
            }
        });
    }

    /**
     * :退出群聊，退出后从群列表中删除群，隐藏会话并删除该会话的所有消息
     */
    public void quitGroup(final String group_id) {
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The guid returned by exitGroup is passed to hideData below.
                    long guid = CMIMHelper.getCmGroupManager().exitGroup(group_id);
                    GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(group_id);
                    if (group != null) { //删除群
                        //退出群成功后，判断本地该群是否在群列表中，若在，删除本地该群
                        if (1 == group.getSave()) {
                            group.setSave(0);
                        }
                        group.setPortrait("quit"); // 表示被退出标识
                        GroupDaoHelper.getInstance().deleteGroup(group);
                    }

                    // The conversation is looked up by using the group id as its address.
                    Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(group_id);
                    if (conversation != null) {
                        ConversationDaoHelper.getInstance().hideData(conversation, guid); // 隐藏会话而不是删除
                        // Messages are fetched by the conversation's id and deleted, while the
                        // conversation row itself stays, hidden.
                        List<com.evrerel.ercs.app.db.bean.Message> msgs = MessageDaoHelper.getInstance().getAllMessageByConversation(conversation.getId());
                        MessageDaoHelper.getInstance().deleteList(msgs);
                    }
                    HeadImgCreate.clearAvatarMultiBitmap(group_id);
                    EventBus.getDefault().post(new GroupEditEvent(group_id, null, GroupEditEvent.GROUP_QUIT, GroupEditEvent.EDIT_SUCCESS));
                } catch (Exception e) {
                    MyLogger.getLogger().e("TAG:" + e.toString());
                    EventBus.getDefault().post(new GroupEditEvent(group_id, null, GroupEditEvent.GROUP_QUIT, GroupEditEvent.EDIT_FAIL));
                }
            }
        });
    }

    /**
     * :踢出群成员,在群主设备中发送踢出群成员对象
     * @param kickContact 被踢出群成员列表
     */
    public void kickGroupMember(final String group_id,final List<Contact> kickContact) {
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each kicked contact becomes "uid_corpId". For contacts A(uid a) and B(uid b)
                    // in corporation c this gives ["a_c", "b_c"] and the text "你将A、B从群聊中移除".
                    String[] uids = new String[kickContact.size()];

                    StringBuffer sb = new StringBuffer();
                    sb.append("你将");

                    int i = 0;
                    for (Contact contact : kickContact) {
                        uids[i++] = contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
                        sb.append(contact.getName());
                        // i has already been incremented, so it equals the list size only after
                        // the last contact. The separator therefore goes only between names.
                        if (i != kickContact.size()) {
                            sb.append("、");
                        }
                    }
                    sb.append("从群聊中移除");
                    // The kick request is sent only after the uid array and notice text are
                    // complete.
                    long guid = CMIMHelper.getCmGroupManager().kickMemberFromGroup(group_id, uids);


                    GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(group_id);
                    if (group != null) { //更新群
                        // The member list and type are reloaded from the server rather than edited
                        // locally.
                        CMGroup cmGroup = CMIMHelper.getCmGroupManager().getGroupInfoFromServer(group_id);
                        group.setMembers(MsgUtils.getGroupMembersUid(cmGroup.getMembers(), null));
                        // Type is 1 when the server reports group type "qyfx" and 0 for any other
                        // value.
                        group.setType("qyfx".equals(cmGroup.getGroupType()) ? 1 : 0);

                        GroupDaoHelper.getInstance().updateData(group);

                        //创建踢出群成员消息
                        Message message = new Message();
                        message.setPacket_id(group.getGroup_id());
                        message.setConversation_id(MsgUtils.createConvertionIfNoExits(group.getGroup_id(), 1).getId() + "");
                        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());

                        message.setSend_recv(0);
                        message.setTime(guid == 0 ? new Date() : new Date(Long.parseLong(SdkUtils.restoreGuidToTime(guid))));
                        message.setGuid(guid);
                        message.setStatus(2);

                        message.setContent_type(4);
                        message.setContent(sb.toString());

                        message.setRead(0);
                        message.setTask(0); // group消息，不使用任务功能
                        MessageDaoHelper.getInstance().addData(message);

                    }
                    HeadImgCreate.clearAvatarMultiBitmap(group_id);
                    EventBus.getDefault().post(new GroupEditEvent(group_id, null, GroupEditEvent.GROUP_KICK, GroupEditEvent.EDIT_SUCCESS));
                } catch (Exception e) {
                    MyLogger.getLogger().e("TAG:" + e.toString());
                    EventBus.getDefault().post(new GroupEditEvent(group_id, null, GroupEditEvent.GROUP_KICK, GroupEditEvent.EDIT_FAIL));
                }
            }
        });
    }

    /**
     * :修改群名称
     * @param newGroupName 群的新名称
     */
    public void setGroupSubject(final String group_id,final String newGroupName) {
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The SDK rename returns the guid used for the notice time.
                    long guid = CMIMHelper.getCmGroupManager().changeGroupName(group_id, newGroupName);
                    GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(group_id);
                    if (group != null) { // 修改群名称
                        group.setSubject(newGroupName);
                        GroupDaoHelper.getInstance().updateData(group);

                        //创建修改群名称消息
                        Message message = new Message();
                        message.setPacket_id(group.getGroup_id());
                        message.setConversation_id(MsgUtils.createConvertionIfNoExits(group.getGroup_id(), 1).getId() + "");
                        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());

                        message.setSend_recv(0);
                        message.setTime(guid == 0 ? new Date() : new Date(Long.parseLong(SdkUtils.restoreGuidToTime(guid))));
                        message.setGuid(guid);
                        message.setStatus(2);

                        message.setContent_type(4);
                        message.setContent("你将群名称修改为：" + newGroupName);

                        message.setRead(0);
                        message.setTask(0);
                        MessageDaoHelper.getInstance().addData(message);
                    }
                    // The second argument carries the new name on success, and an empty string on
                    // failure.
                    EventBus.getDefault().post(new GroupEditEvent(group_id, newGroupName, GroupEditEvent.GROUP_SUBJECT, GroupEditEvent.EDIT_SUCCESS));
                } catch (Exception e) {
                    MyLogger.getLogger().e("TAG:" + e.toString());
                    EventBus.getDefault().post(new GroupEditEvent(group_id, "", GroupEditEvent.GROUP_SUBJECT, GroupEditEvent.EDIT_FAIL));
                }
            }
        });
    }

    /**
     * :保存群到服务器
     */
    public void saveGroupOnServer(String group_id) {
        // Sends an asynchronous POST to the save-group URL for this id. Both callbacks only log;
        // the local save flag is not touched here.
        HttpEqClient.post(HttpEqClient.Account.getSaveGroup(group_id), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("GroupManager:saveGroupOnServer:failure [" + statusCode + "]" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d("GroupManager:saveGroupOnServer:success [" + statusCode + "]" + responseString);
            }
        });
    }

    /**
     * :取消保存群到服务器
     */
    public void unSaveGroupOnServer(String group_id) {
        // Sends a DELETE to the same URL that saveGroupOnServer posts to, and only logs the
        // result.
        HttpEqClient.delete(HttpEqClient.Account.getSaveGroup(group_id), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("GroupManager:unSaveGroupOnServer:failure [" + statusCode + "]" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d("GroupManager:unSaveGroupOnServer:success [" + statusCode + "]" + responseString);
            }
        });
    }

    /**
     * :从服务器获取已保存的群，并在本地将这些群设置为已保存
     */
    public void getSaveGroupFromServer() {
        // Without a logged-in account and corporation, no request is sent.
        if (AccountManager.getInstance().getAccount() == null || AccountManager.getInstance().getAccount().getLoginCorporation() == null) {
            return;
        }

        HttpEqClient.get(HttpEqClient.Account.getGroupList(), null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("GroupManager:getSaveGroupFromServer:failure [" + statusCode + "]" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    MyLogger.getLogger().e("GroupManager:getSaveGroupFromServer:onSuccess ");
                    // The body is parsed as a JSON array of group id strings on the callback
                    // thread. If parsing fails, the error is logged and no group is changed.
                    final JSONArray jsonArray = new JSONArray(responseString);
                    // The database work moves to the executor and reads the already-parsed array.
                    RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each id has its own try block, so one bad entry does not stop
                                // the rest.
                                try {
                                    String group_id = jsonArray.getString(i);
                                    MyLogger.getLogger().e("GroupManager:getSaveGroupFromServer:onSuccess ,saved groupId: " + group_id);
                                    // A synthetic message that carries only the group id, an empty
                                    // sender and the extra "saved group" lets MessageReceiver's
                                    // create-if-missing logic be reused.
                                    CMMessage temp = new CMMessage(Packet.nextID());
                                    temp.setGroupInfo(new GroupInfo(group_id));
                                    temp.setFrom("");
                                    temp.setExtra("saved group");
                                    GroupEQ group = MessageReceiver.getInstance().createGroupEQIfNotExist(temp); // 如果群没有，则会创建一个有group_id的群，先不管该群其它信息，默认先置为已保存状态
                                    // The flag is only ever set to 1. Local groups missing from
                                    // the server list keep their current value.
                                    if (group != null && group.getSave() == 0) { // 设置群已保存（不考虑群删除的情况）
                                        group.setSave(1);
                                        GroupDaoHelper.getInstance().updateData(group);
                                    }
                                } catch (Exception e) {
                                    MyLogger.getLogger().e("GroupManager:getSaveGroupFromServer:Error", e);
                                }
                            }
                        }
                    });
                    MyLogger.getLogger().d("GroupManager:getSaveGroupFromServer:success [" + statusCode + "]" + responseString);

                } catch (JSONException e1) {
                    MyLogger.getLogger().e("GroupManager:getSaveGroupFromServer:JSON parsing failure" + e1.toString());
                }
            }
        });
    }

}
