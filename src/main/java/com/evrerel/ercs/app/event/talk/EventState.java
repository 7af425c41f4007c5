package com.evrerel.ercs.app.event.talk;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * A call or conference state change: code (e.g. 90004 conference closed, 90005 member kicked,
 * 90006 updated, 90007 muted, 90008 SSRC changed, 90011 multi-party call started), with msg (usually the
 * conference number) and arg (the code's extra value, may be null).
 */
public class EventState implements IEventType {

    public final int code;
    public final String msg;
    public final String arg;

    public EventState(int code, String msg) {
        this(code, msg, null);
    }

    public EventState(int code, String msg, String arg) {
        this.code = code;
        this.msg = msg;
        this.arg = arg;
    }
}
