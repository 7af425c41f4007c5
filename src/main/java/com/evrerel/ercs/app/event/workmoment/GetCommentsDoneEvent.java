/*
 * Event signalling that comment fetching finished, carrying an int status; the no-argument
 * constructor leaves status at 0.
 */
package com.evrerel.ercs.app.event.workmoment;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 获取朋友圈评论完成事件
 */
public class GetCommentsDoneEvent implements IEventType {
    private int status;
    public GetCommentsDoneEvent(){}

    public GetCommentsDoneEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
