/*
 * Event signalling a mail list change, tagged with one of three type codes and optionally a remote
 * mail count.
 */
package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 
 * 邮箱列表文件夹更改事件
 * 
 */
public class MailListChangeEvent implements IEventType {
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_EMPTY_LIST = 1;
	public static final int TYPE_LOAD_OVER = 2;
	
	int type;
	/**
	 * Stays 0 unless the two-argument constructor or setRemoteMailNum supplies a count, so a zero
	 * can also mean no count was given.
	 */
	int remoteMailNum = 0;

	public MailListChangeEvent() {
		this.type = TYPE_DEFAULT;
	}
	
	public MailListChangeEvent(int type) {
		this.type = type;
	}

	public MailListChangeEvent(int type,int remoteMailNum) {
		this.type = type;
		this.remoteMailNum = remoteMailNum;
	}

	public int getType() {
		return type;
	}

	public int getRemoteMailNum() {
		return remoteMailNum;
	}

	public void setRemoteMailNum(int remoteMailNum) {
		this.remoteMailNum = remoteMailNum;
	}
}
