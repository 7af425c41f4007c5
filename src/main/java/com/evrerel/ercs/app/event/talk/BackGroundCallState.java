/*
 * Holds a snapshot of call state as public mutable fields. The constructor sets only code; the
 * rest keep Java defaults (0, false, null) until a caller assigns them.
 */
package com.evrerel.ercs.app.event.talk;

import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.event.base.IEventType;

import java.util.ArrayList;

public class BackGroundCallState implements IEventType{
	public int code;
	public String call_number;
	public String call_show_name;
	public boolean incoming;
	public boolean call_speaker_on;
	public boolean call_mute;
	public int count;
	public boolean auto;
	public ArrayList<Contact> con_member;
	public boolean call_camera_back;
	public int callType;
	public int call_session;

	public BackGroundCallState (int code){
		this.code = code;
	}
}
