/*
 * Tells whether the user was kicked out of a group (0) or the team was dissolved (1), with the
 * code set once in the constructor.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

/***
 * 踢出群的EVENT
 * 
 */
@SuppressWarnings("unused")
public class KickedOutEvent implements IEventType {
	public static final int KICKED_OUT = 0;
    public static final int TEAM_DISSOLVE = 1;
    int type=0;
    public KickedOutEvent(int type) {
        this.type=type;
    }

    public int getType() {
        return type;
    }
}
