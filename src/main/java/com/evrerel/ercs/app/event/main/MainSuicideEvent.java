package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 主页面自杀消息
 * 
 *
 */
public class MainSuicideEvent implements IEventType {
}
