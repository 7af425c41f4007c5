package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description：加载更多事件
 * <p>
 */
public class MailLoadMoreEvent implements IEventType {

}
