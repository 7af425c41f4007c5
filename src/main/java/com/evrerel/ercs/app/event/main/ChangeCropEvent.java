package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 更换团队的时候需要发的消息
 *
 *
 */
public class ChangeCropEvent implements IEventType{


}
