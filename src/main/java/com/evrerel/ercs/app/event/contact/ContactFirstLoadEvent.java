/*
 * Event carrying whether the first contact load succeeded, as LOAD_SUCCESS or LOAD_FAIL, fixed at
 * construction.
 */
package com.evrerel.ercs.app.event.contact;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 *
 * 联系人第一次转圈请求返回后的事件
 * 
 */
public class ContactFirstLoadEvent implements IEventType {
	public static final int LOAD_SUCCESS = 0;
	public static final int LOAD_FAIL = 1;

	int type;

	public ContactFirstLoadEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
