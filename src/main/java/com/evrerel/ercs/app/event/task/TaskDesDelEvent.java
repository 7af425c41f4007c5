/*
 * Carries one long id to delete, set once in the constructor and only read afterwards.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.event.base.IEventType;

public class TaskDesDelEvent implements IEventType {
	private long deleteId = 0;

	public TaskDesDelEvent(long id) {
		this.deleteId = id;
	}

	public long getDeleteId() {
		return this.deleteId;
	}
}
