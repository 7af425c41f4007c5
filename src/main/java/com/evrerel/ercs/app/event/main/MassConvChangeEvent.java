/*
 * Signals an insert (1), update (2) or delete (3) change, using the same codes as ConvChangeEvent
 * but as a separate type.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 聊天列表状态变化
 * 
 */
public class MassConvChangeEvent implements IEventType {
	public static final int TYPE_INSERT = 1;
	public static final int TYPE_UPDATE = 2;
	public static final int TYPE_DELETE = 3;
	private int type;

	public MassConvChangeEvent(int type) {
		this.type = type;
	}
}
