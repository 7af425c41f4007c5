/*
 * Carries a single public int code that reports a call state change.
 */
package com.evrerel.ercs.app.event.talk;

import com.evrerel.ercs.app.event.base.IEventType;

public class CallStateChanged implements IEventType {
	public int code;

	public CallStateChanged(int code){
		this.code = code;
	}
}
