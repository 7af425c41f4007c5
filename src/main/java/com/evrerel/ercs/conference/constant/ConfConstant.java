/*
 * String constants of three kinds: participant status codes compared with
 * ParticipantInfo.getStatus (Conference tests DELETED), the push JSON key names read by
 * ParticipantInfo.parsePushMessage, and a separate SD_ set of speaking-state codes. Codes are
 * strings, so they must be compared with equals.
 */
package com.evrerel.ercs.conference.constant;

public class ConfConstant {
    /**
     * 等待呼叫
     */
    public static final String WAITING = "0";

    /**
     * 正在呼叫
     */
    public static final String CALLING = "2";

    /**退出会议
     *
     */
    public static final String EXITED = "3";

    /**
     * 邀请失败
     */
    public static final String INVITE_FAILED = "4";

    /**
     * 已删除
     */
    public static final String DELETED = "5";

    /**
     * 已结束(主持人挂断电话时候推送)
     */
    public static final String HOST_END = "6";

    /**
     * 正在邀请
     */
    public static final String INVITING = "1";

    /**
     * Lies outside the "0" to "6" range used by the other status codes.
     */
    public static final String UNKNOW = "9";

    /**
     * 被叫号码
     */
    public static final String CALLEE = "callee";

    /**
     * 状态
     */
    public static final String STATUS = "status";

    /**
     * 是否发言
     */
    public static final String SPEAK = "speak";

    /**
     * 是否是主持人
     */
    public static final String ISCALLER = "iscaller";
    /**
     * 是否被禁言
     */
    public static final String MUTE = "mute";

    /**
     * 开始时间
     */
    public static final String BEGIN = "begin";

    /**
     * 结束时间
     */
    public static final String END = "end";

    /**
     * These codes reuse the digits of the status codes; for example, "5" is DELETED in one set and
     * SD_ADDING in the other, so a value alone doesn't say which set it belongs to.
     */
    public static final String SD_IDLE = "0";//空闲
    public static final String SD_SPEAKING = "1";//正在讲话
    public static final String SD_CALLIGN = "2";//通话
    public static final String SD_VIBRATING = "3";//震动
    public static final String SD_MUTE = "4";//被静音
    public static final String SD_ADDING = "5";//增加成功


}
