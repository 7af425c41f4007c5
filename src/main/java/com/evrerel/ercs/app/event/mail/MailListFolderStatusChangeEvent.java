package com.evrerel.ercs.app.event.mail;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 
 * 邮箱列表文件夹状态更改事件
 * 
 */
public class MailListFolderStatusChangeEvent implements IEventType {
	
	
}
