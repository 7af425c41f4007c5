package com.evrerel.ercs.app.event.contact;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 *
 * 联系人的Dao集合更新的事件
 * 
 */
public class ContactOrgDaoEvent implements IEventType {
}
