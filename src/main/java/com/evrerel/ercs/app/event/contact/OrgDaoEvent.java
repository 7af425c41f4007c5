/*
 * Event naming the kind of organization DAO change: add, update or delete, of either a list or a
 * single entry.
 */
package com.evrerel.ercs.app.event.contact;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 *
 * 企业组Dao更新的事件
 * 
 */
public class OrgDaoEvent implements IEventType {
	public enum EventType {
		ADD_LIST, ADD_SINGLE, UPDATE_LIST, UPDATE_SINGLE, DELETE_LIST, DELETE_SINGLE
	};
	
	public EventType type;

	public OrgDaoEvent(EventType type) {
		this.type = type;
	}
}
