/*
 * Marker event type with no data, recognized only by its class.
 */
package com.evrerel.ercs.app.event.workmoment;

import com.evrerel.ercs.app.event.base.IEventType;

public class CircleNotifyEvent implements IEventType{

}
