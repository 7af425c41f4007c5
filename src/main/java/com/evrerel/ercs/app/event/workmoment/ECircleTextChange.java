package com.evrerel.ercs.app.event.workmoment;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 通知圈子标签相关变化
 */
public class ECircleTextChange implements IEventType {
}
