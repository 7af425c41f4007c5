package com.evrerel.ercs.app.event.conference;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 用户登陆R网时提示空中虚拟会议号时长余额不足事件
 */

public class TeleconfTimeInsufficientEvent implements IEventType {
}
