package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 登录界面自杀消息
 * 
 */
public class LoginSuicideEvent implements IEventType {
}
