/*
 * Holds no fields or methods, so only its class carries meaning.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class AppUpdateEvent implements IEventType {
}
