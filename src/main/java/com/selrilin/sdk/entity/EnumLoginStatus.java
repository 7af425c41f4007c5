package com.selrilin.sdk.entity;

/**
 * Login lifecycle states; callers check ordinal order only if they compare with ordinal().
 */
public enum EnumLoginStatus {
    STATE_NONE, // 未登录降为STATE_NONE
    STATE_STANDBY, // 长连接重新建立或等待下次登录动作时为STATE_STANDBY
    STATE_LOGINING, // 登录中为STATE_LOGINING
    STATE_LOGINED, // 登录成功为STATE_LOGINED
    STATE_LOGOUTING; // 注销中

}
