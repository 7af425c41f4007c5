/*
 * Event naming which kind of contact request to run, through a public, mutable type field.
 */
package com.evrerel.ercs.app.event.contact;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 *
 * 联系人请求事件
 * 
 */
public class ContactRequestEvent implements IEventType {

	public ContactRequestType type;

	public ContactRequestEvent(ContactRequestType type) {
		this.type = type;
	}
}
