/*
 * Delivers a list of Dynamic items for one task id and list position. The list is copied into a
 * new ArrayList, so the caller's list is not shared.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.event.base.IEventType;

import java.util.ArrayList;
import java.util.List;

public class DynamicDataEvent implements IEventType {
	private List<Dynamic> dynamicList = null;
	private long taskId = 0;
	/**
	 * The -1 default is always replaced by the constructor argument.
	 */
	private int position = -1;

	public DynamicDataEvent(List<Dynamic> dynamicList, long taskId, int position) {
		// This is always true inside the constructor, so a list is always created. A null argument
		// leaves it empty, and the clear() call acts on an already empty list.
		if (this.dynamicList == null) {
			this.dynamicList = new ArrayList<Dynamic>();
			if (dynamicList != null) {
				this.dynamicList.clear();
				this.dynamicList.addAll(dynamicList);
			}
		}
		this.taskId = taskId;
		this.position = position;
	}

	/**
	 * 取得任务动态
	 */
	public List<Dynamic> getDynamicList() {
		return dynamicList == null ? new ArrayList<Dynamic>() : dynamicList;
	}

	/**
	 * 取得任务ID
	 */
	public long getTaskId() {
		return this.taskId;
	}

    public int getPosition() {
        return position;
    }
}
