/*
 * Signals a chat list change, built with an insert (1), update (2) or delete (3) code kept in a
 * private field.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 聊天列表状态变化
 * 
 */
public class ConvChangeEvent implements IEventType {
	public static final int TYPE_INSERT = 1;
	public static final int TYPE_UPDATE = 2;
	public static final int TYPE_DELETE = 3;
	private int type;

	public ConvChangeEvent(int type) {
		this.type = type;
	}
}
