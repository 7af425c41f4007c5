package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 通知联系人搜索页面退出
 */
public class QuitContactSearchEvent implements IEventType {

}
