package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 
 * 邮箱登录服务器密码错误情况下自杀事件
 * 
 */
public class MailLoginSuicideEvent implements IEventType {
	
}
