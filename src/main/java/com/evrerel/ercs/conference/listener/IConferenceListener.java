/*
 * Callbacks for conference events. The add, kick and recall callbacks carry a SUCCESS or FAILED
 * result, onTimeUpdate gets a time string and onDestroyView an int error code; the rest take no
 * arguments.
 */
package com.evrerel.ercs.conference.listener;

import com.evrerel.ercs.conference.constant.ConferenceRequestStatus;

/**
 * 接收当前会议状态的状态信息
 */
public interface IConferenceListener {

    /**
     * 如果退出的人员为主持人
     */
    public void onNotify();

    /**
     * 参会人员挂断电话
     */
    public void onRelease();

    /**
     * 参会人员添加
     */
    public void onAdd(ConferenceRequestStatus status);

    /**
     * 参会人员踢出
     */
    public void onKick(ConferenceRequestStatus status);

    public void onReCall(ConferenceRequestStatus status);

    public void onViewChange();

    public void onTimeUpdate(String time);

    public void onDestroyView(int errorcode);

}
