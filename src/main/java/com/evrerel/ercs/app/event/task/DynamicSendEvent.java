/*
 * Pairs one Dynamic object with a task id. Both are set in the constructor and only read through
 * the getters.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.event.base.IEventType;

public class DynamicSendEvent implements IEventType {
	private Dynamic dynamic = null;
	private long taskId = 0;

	public DynamicSendEvent(Dynamic dynamic, long taskId) {
		this.dynamic = dynamic;
		this.taskId = taskId;
	}

	public Dynamic getDynamic() {
		return this.dynamic;
	}

	public long getTaskId() {
		return this.taskId;
	}
}
