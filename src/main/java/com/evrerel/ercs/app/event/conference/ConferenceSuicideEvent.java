package com.evrerel.ercs.app.event.conference;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 会议室内token过期，还是不被允许继续开会
 */

public class ConferenceSuicideEvent implements IEventType {
}
