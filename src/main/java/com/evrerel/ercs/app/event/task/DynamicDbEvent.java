/*
 * Reports whether a data operation on one task's dynamics gave RESULT_SUCCESS or RESULT_ERROR,
 * along with the task id. Both values are fixed in the constructor and only read afterwards.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 任务动态数据操作结果的事件
 */
public class DynamicDbEvent implements IEventType {
	/**
	 * 操作结果：出错
	 */
	public static final int RESULT_ERROR = 0;

	/**
	 * 操作结果：成功
	 */
	public static final int RESULT_SUCCESS = 1;

	private int result = RESULT_ERROR;
	
	private long taskId = 0;
	
	public DynamicDbEvent(int result, long taskId) {
		this.result = result;
		this.taskId = taskId;
	}
	
	public int getResult() {
		return result;
	}
	
	public long getTaskId() {
		return taskId;
	}
}
