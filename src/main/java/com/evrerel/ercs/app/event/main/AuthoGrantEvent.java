/*
 * Holds one success flag, set by the constructor and read back through isRequestSuccess.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class AuthoGrantEvent implements IEventType {
	private boolean requestSuccess = false;

	public AuthoGrantEvent(boolean isSuccess) {
		this.requestSuccess = isSuccess;
	}

	public boolean isRequestSuccess() {
		return this.requestSuccess;
	}
}
