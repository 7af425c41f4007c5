package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description：刷新邮件事件
 * <p>
 */
public class MailRefreshEvent implements IEventType {

}
