/*
 * Reports the outcome of loading tasks: a RESULT_* code, whether this was the first load, and a
 * copy of the loaded list.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.event.base.IEventType;

import java.util.ArrayList;
import java.util.List;

public class TaskDataEvent implements IEventType {
	/**
	 * 操作结果：加载出错
	 */
	public static final int RESULT_ERROR = 0;

	/**
	 * 操作结果：加载成功
	 */
	public static final int RESULT_SUCCESS = 1;

	private int result = RESULT_ERROR;

	private List<Task> taskList = null;

	private boolean firstLoad = false;

	public TaskDataEvent(int result, boolean firstLoad, List<Task> taskList) {
		this.result = result;
		// For a null taskList the field stays null, so getTaskList can return null and callers
		// must check for it. Otherwise the items are copied into a new list.
		if (taskList != null) {
			if (this.taskList == null) {
				this.taskList = new ArrayList<Task>();
			}
			this.taskList.clear();
			this.taskList.addAll(taskList);
		}
		this.firstLoad = firstLoad;
	}

	public int getResult() {
		return result;
	}

	public List<Task> getTaskList() {
		return this.taskList;
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}
}
