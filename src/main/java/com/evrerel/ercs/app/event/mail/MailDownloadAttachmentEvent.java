/*
 * Event carrying an attachment download outcome as one of the three type codes, fixed at
 * construction and read through getType.
 */
package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 
 * 附件下载事件
 * 
 */
public class MailDownloadAttachmentEvent implements IEventType {

	public static final int TYPE_SUCCESS = 0;
	public static final int TYPE_FAILED = 1;
	public static final int TYPE_PART_NOT_FOUND = 2;// 部分下载的附件没找到
	int type;

	public MailDownloadAttachmentEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
