package com.evrerel.ercs.app.event.base;

/**
 * 
 * EventBus事件基类接口
 *
 */

public interface IEventType {
	
}
