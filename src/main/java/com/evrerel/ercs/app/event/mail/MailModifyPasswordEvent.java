/*
 * Event carrying a uuid string for a mail password change, fixed at construction and read through
 * getUuid.
 */
package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 
 * 邮箱修改密码事件
 * 
 */
public class MailModifyPasswordEvent implements IEventType {
	private String uuid;

	public MailModifyPasswordEvent(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
