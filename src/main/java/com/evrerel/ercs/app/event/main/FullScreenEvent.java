/*
 * Carries one int naming why a full-screen message is shown: login elsewhere (0), grant expired
 * (1), expiry during reconnect (-1) or a data error (2).
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 全屏弹出消息
 * 
 */
public class FullScreenEvent implements IEventType {

    /**
     * 验证码过期
     */
	public static final int TYPE_GRANT_OF_EXPIRED = 1;
    /**
     * 其他端登录
     */
	public static final int TYPE_LOGIN_BY_OTHER = 0;
    /**
     * 重连过程中验证码过期
     */
	public static final int TYPE_RECONECTED_ERROR_BY_EXPIRED = -1;
    /**
     * 数据错误(本地原因或者服务器原因，无论哪一端出现问题，都要再重新回登录界面去获取)
     */
    public static final int TYPE_DATA_OF_ERROR = 2;
	/**
	 * This default is overwritten by the only constructor.
	 */
	private int mType = FullScreenEvent.TYPE_LOGIN_BY_OTHER;

	public FullScreenEvent(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
