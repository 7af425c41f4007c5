package com.evrerel.ercs.app.event.contact;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 *
 * 联系人Dao更新的事件
 * 
 */
public class ContactDaoEvent implements IEventType {
}
