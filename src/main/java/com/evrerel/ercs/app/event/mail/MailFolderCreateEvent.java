/*
 * Event carrying a mail folder creation outcome. The no-argument constructor means success, while
 * the other constructor takes FOLDER_CREATE_SUCCESS or FOLDER_CREATE_FAILED.
 */
package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 文件夹创建事件
 */
public class MailFolderCreateEvent implements IEventType {

	public static int FOLDER_CREATE_SUCCESS = 0;
	public static int FOLDER_CREATE_FAILED = 1;

	private int type;

	public MailFolderCreateEvent() {
		this.type = FOLDER_CREATE_SUCCESS;
	}

	public MailFolderCreateEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
