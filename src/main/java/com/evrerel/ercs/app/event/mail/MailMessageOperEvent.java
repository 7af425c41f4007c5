package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

public class MailMessageOperEvent implements IEventType {

	public static final int TYPE_FLAG = 1;
	public static final int TYPE_MOVE = 2;
	public static final int TYPE_DELETE = 3;
	/**
	 * TYPE_ERROR has its own value, distinct from TYPE_DELETE, so a subscriber can tell the two apart by
	 * type.
	 */
	public static final int TYPE_ERROR = 4;

	int type;

	public MailMessageOperEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
