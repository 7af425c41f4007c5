/*
 * Pairs a member's phone number with an int call state. Both are public fields set by the
 * constructor.
 */
package com.evrerel.ercs.app.event.talk;

import com.evrerel.ercs.app.event.base.IEventType;

public class MemberStateChanged implements IEventType {
	public String numPhone;
	public int callState;

	public MemberStateChanged(String numPhone, int callState){
		this.numPhone = numPhone;
		this.callState = callState;
	}
}
