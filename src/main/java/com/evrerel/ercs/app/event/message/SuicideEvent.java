/*
 * An event type with no fields, so only its class carries meaning.
 */
package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

public class SuicideEvent implements IEventType {
}
