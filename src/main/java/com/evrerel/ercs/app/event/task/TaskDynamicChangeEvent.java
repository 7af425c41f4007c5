/*
 * Carries a task id in a public field, which callers can also reassign directly.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 任务动态变化事件
 */
public class TaskDynamicChangeEvent implements IEventType {
	public long taskId = 0;

	public TaskDynamicChangeEvent(long taskId) {
		this.taskId = taskId;
	}
}
