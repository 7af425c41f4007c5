package com.evrerel.ercs.conference.listener;

import com.evrerel.ercs.conference.bean.CreateConfInfo;
import com.evrerel.ercs.conference.constant.ConferenceRequestStatus;

/**
 * 电话会议响应回调接口
 */
public interface ITeleConferenceCallBack {

    /**
     * 获取创建会议状态的回调函数
     *
     * @param status 创建会议的状态
     */
    public void onCreateMeeting(ConferenceRequestStatus status, CreateConfInfo info);

    /**
     * 获取添加会议成员的状态列表的回调函数
     *
     * @param status 添加会议成员的状态列表
     */
    public void onAddMeetingMembers(ConferenceRequestStatus status);

    /**
     * 获取移除会议成员状态的回调函数
     *
     * @param status 移除成员的相应信息
     */
    public void onKickMembers(ConferenceRequestStatus status);


}
