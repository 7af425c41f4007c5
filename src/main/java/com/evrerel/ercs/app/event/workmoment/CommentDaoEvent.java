package com.evrerel.ercs.app.event.workmoment;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 对评论的数据库操作事件
 */
public class CommentDaoEvent implements IEventType {
}
