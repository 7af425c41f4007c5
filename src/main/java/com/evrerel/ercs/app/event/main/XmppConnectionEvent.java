/*
 * Carries an XMPP connection state code: disconnected 1, connecting 2, connected 3, reconnected 4,
 * account conflict 5, account destroyed 6. The constructor sets the code once, and getType reads
 * it back.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class XmppConnectionEvent implements IEventType {

    /**
     * xmmpp连接断开
     */
    public static final int TYPE_DISCONNECT = 1;
    /**
     * xmmpp连接中
     */
    public static final int TYPE_CONNECTING = 2;
    /**
     * xmppconnection连接成功
     */
    public static final int TYPE_CONNECTED = 3;
    /**
     * xmppconnection重连成功
     */
    public static final int TYPE_RECONNECTED = 4;

    /**
     * 冲突
     */
    public static final int TYPE_ACCOUNT_CONFLICT = 5;

    /**
     * 从服务器移除
     */
    public static final int TYPE_ACCOUNT_DESTROYED = 6;

	private int type;

	public XmppConnectionEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}




}
