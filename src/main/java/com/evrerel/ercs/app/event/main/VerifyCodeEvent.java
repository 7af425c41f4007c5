/*
 * Carries one int, remain, set by the constructor and read through getRemain.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class VerifyCodeEvent implements IEventType {

	private int remain;

	public VerifyCodeEvent(int remain) {
		this.remain = remain;
	}
	public int getRemain() {
		return remain;
	}
	
}
