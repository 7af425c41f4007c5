/*
 * Wraps one result code, RESULT_SUCCESS or RESULT_ERROR, for saving task data. It is set once in
 * the constructor.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 任务数据保存结果的事件监听
 */
public class TaskDbEvent implements IEventType {
	/**
	 * 操作结果：出错
	 */
	public static final int RESULT_ERROR = 0;

	/**
	 * 操作结果：成功
	 */
	public static final int RESULT_SUCCESS = 1;

	private int result = RESULT_ERROR;

	public TaskDbEvent(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}
}
