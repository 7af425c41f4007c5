/*
 * Carries a list of conversation id strings. The constructor keeps the caller's list itself, so
 * later changes to that list show through getConvList.
 */
package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

import java.util.List;

public class MailReadStateEvent implements IEventType{
	private List<String> convList;
	
	public MailReadStateEvent(List<String> convList){
		this.convList=convList;
	}
	
	public List<String> getConvList(){
		return convList;
	}
}
