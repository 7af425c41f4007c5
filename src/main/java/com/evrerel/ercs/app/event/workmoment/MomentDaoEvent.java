package com.evrerel.ercs.app.event.workmoment;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 对朋友圈的数据库操作事件
 */
public class MomentDaoEvent implements IEventType {
}
