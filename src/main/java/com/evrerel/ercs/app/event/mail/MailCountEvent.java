package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 
 * 邮箱Count更新事件
 * 
 */
public class MailCountEvent implements IEventType {
	
}
