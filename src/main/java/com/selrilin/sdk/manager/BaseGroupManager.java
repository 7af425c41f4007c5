package com.selrilin.sdk.manager;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * Contract for group chat operations over Smack. Methods return a CMGroup, a CMMember or a long,
 * and signal failure by throwing the listed Smack exceptions; only getGroupListFromServer reports
 * through a listener instead.
 */
public abstract class BaseGroupManager {

    /**
     * 创建讨论组
     *
     * @param subject     讨论组主题
     * @param roomName    讨论组名
     * @param nickName    本人在讨论组中的昵称
     * @param mMemberList 邀请加入讨论组人的list <br/>
     */
    protected abstract CMGroup createGroup(String subject, String roomName,
                                           String nickName, List<CMMember> mMemberList) throws SmackException.NoResponseException,
            SmackException.NotConnectedException, Exception;

    /**
     * 邀请指定人群加入群组
     *
     * @param mMemberList 邀请加入群组人的list
     */
    protected abstract long inviteMembersToGroup(String mGroupID, List<CMMember> mMemberList) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    /**
     * 从服务器获取当前群组列表
     *
     * @param mListener <li/>{@link com.selrilin.sdk.utils.CMChatListener.OnGroupListener#onSuccess(List)}
     *                  <li/>{@link com.selrilin.sdk.utils.CMChatListener.OnCMListener#onFailed(String)}
     */
    protected abstract void getGroupListFromServer(
            CMChatListener.OnGroupListener mListener);


    /**
     * 查询组信息 昵称 组介绍
     *
     * @param roomName
     */
    protected abstract CMGroup getGroupInfoFromServer(String roomName)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException;


    /**
     * 从讨论组中踢出用户
     *
     * @param mRoomName , content
     */
    protected abstract long kickMemberFromGroup(String mRoomName, String... content)
            throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException,
            SmackException.NotConnectedException;


    /**
     * 加入群组
     *
     * @param mRoomName ：群组jid<br/>
     * @param nickName  ：昵称<br/>
     * @param pwd       ：密码<br/>
     */
    protected abstract void joinGroup(String mRoomName, String nickName,
                                      String pwd, boolean isNeeAdmit) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;


    /**
     * 接受/拒绝讨论组邀请
     *
     * @param roomId  ：讨论组ID
     * @param inviter ：邀请人
     * @param isDeny  true 时拒绝
     */
    protected abstract void dealGroupInvitation(String roomId, String inviter, boolean isDeny) throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException;


    /**
     * 改变我在群内的昵称<br/>
     *
     * @param mRoomName    ：讨论组ID
     * @param mNewNickName ：新昵称<br/>
     */
    protected abstract void changeNickname(String mRoomName, String mNewNickName)
            throws Exception;


    /**
     * 修改指定群组的名称<br/>
     *
     * @param mRoomName    ：群名称<br/>
     * @param mNewRoomName ：群新名称<br/>
     */
    protected abstract long changeGroupName(String mRoomName, String mNewRoomName) throws Exception;


    /**
     * 设置或者取消管理员<br/>
     *
     * @param roomName  ：讨论组ID
     * @param nickName  ：成员昵称
     * @param asManager ：true 设置为管理员 ，false 取消为管理员
     */
    protected abstract void setGroupAdmin(String roomName, String nickName, boolean asManager) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException;


    /**
     * 设置或取消多群成员为该群管理员
     *
     * @param roomName    ：讨论组ID
     * @param nickNames   :设置群管理员的用户名
     * @param asManager   ：true 设置为管理员
     *                    false 取消为管理员
     * @throws XMPPErrorException
     * @throws NotConnectedException
     * @throws NoResponseException
     */

    protected abstract void setGroupAdmin(String roomName, Collection<String> nickNames, boolean asManager) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    /**
     * 销毁讨论组
     *
     * @param roomName 讨论组room name <br/>
     * @throws XMPPErrorException
     * @throws NotConnectedException
     * @throws NoResponseException
     */
    protected abstract void destroyGroup(String roomName) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException;


    /**
     * 同意入群<br/>
     *
     * @param roomName ： 讨论组ID
     * @param nickName ：申请人的昵称
     * @throws NoResponseException
     * @throws XMPPErrorException
     * @throws NotConnectedException
     */
    protected abstract void approveJoinGroup(String roomName, String nickName) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException;


    /**
     * 拒绝入群
     *
     * @param roomId     讨论组Id
     * @param roomName   讨论组名
     * @param conreasons 拒绝原因
     */
    protected abstract void declineJoinGroup(String roomId, String roomName, String conreasons) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException;


    /**
     * 主动退出群组<br/>
     *
     * @param roomId ：群名称
     */
    protected abstract long exitGroup(String roomId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;


    /**
     * 把群转让给别人
     *
     * @param roomName ：原拥有者要转让的群名称
     * @param nickName ：新拥有者的昵称
     * @throws NoResponseException
     * @throws XMPPErrorException
     * @throws NotConnectedException
     */
    protected abstract void transferGroup(String roomName, String nickName) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    /**
     * Room owner lookup; the lowercase "from" in the name is how it is declared, and subclasses
     * must match it exactly to override.
     */
    protected abstract CMMember getGroupOwnerfromServer(String room) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException;


    /**
     * muted true turns notifications for the group off, false turns them back on; may throw any
     * Exception.
     */
    protected abstract void muteNotifications(String group, boolean muted) throws Exception;


}
