/*
 * Describes a change to a task through one int action code and an untyped payload object. A
 * forDynamic flag can be set after construction.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.event.base.IEventType;

public class TaskChangeEvent implements IEventType {

	/**
	 * 任务变化：默认类型
	 */
	public static final int ACTION = 0;

	/**
	 * 任务变化：更新
	 */
	public static final int RESULT_UPDATE = 1;
	/**
	 * 任务变化：删除
	 */
	public static final int RESULT_DELETE = 2;
	/**
	 * 任务变化：添加
	 */
	public static final int RESULT_ADD = 3;
	/**
	 * 任务变化：主动退出
	 */
	public static final int RESULT_DELETE_ME = 4;

	/**
	 * 任务变化：想有添加
	 */
	public static final int ACTION_WANT_ADD = -1;
	/**
	 * 任务变化：远程添加任务成功
	 */
	public static final int ACTION_LOAD_ADD = -2;
	/**
	 * 任务变化：本地回调添加任务成功
	 */
	public static final int ACTION_OVER_ADD = -3;
	/**
	 * 任务变化：本地回调关闭添加页面
	 */
	public static final int ACTION_CLOSE_ADD = -5;
	/**
	 * 任务变化：远程添加任务失败
	 */
	public static final int ACTION_ERROR_ADD = -4;
	/**
	 * 任务变化：远程更新成功
	 */
	public static final int ACTION_LOAD_UPDATE = -6;
	/**
	 * 任务变化：本地回调更新成功
	 */
	public static final int ACTION_OVER_UPDATE = -7;
	/**
	 * 任务变化：远程更新失败
	 */
	public static final int ACTION_ERROR_UPDATE = -8;
	/**
	 * 任务变化：远程删除成功
	 */
	public static final int ACTION_LOAD_DELETE = -9;
	/**
	 * 任务变化：本地回调删除成功
	 */
	public static final int ACTION_OVER_DELETE = -10;
	/**
	 * 任务变化：远程删除失败
	 */
	public static final int ACTION_ERROR_DELETE = -11;

	/**
	 * Positive codes name the kind of change, and negative codes name stages of a remote or local
	 * add, update or delete. The constructor always overwrites this RESULT_ADD default.
	 */
	private int action = RESULT_ADD;
	/**
	 * Its runtime type is not fixed by this class, so receivers must know which type goes with
	 * each action and cast it.
	 */
	private Object object = null;
	/**
	 * This stays false unless setForDynamic is called after construction, since the constructor
	 * does not take it.
	 */
	private boolean forDynamic = false;

	public TaskChangeEvent(int action, Object object) {
		this.action = action;
		this.object = object;
	}

	public int getAction() {
		return this.action;
	}

	public Object getObject() {
		return this.object;
	}

	public boolean isForDynamic() {
		return forDynamic;
	}

	public void setForDynamic(boolean forDynamic) {
		this.forDynamic = forDynamic;
	}
}
