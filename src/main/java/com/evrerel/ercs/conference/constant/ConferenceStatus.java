/*
 * Conference lifecycle states, declared in order: NULL, WAITING, CALLING, OFF_HOOK, RELEASE.
 */
package com.evrerel.ercs.conference.constant;

/**
 * 会议状态，包括刚创建，等待人员确认，已经在通话中，摘机，结束
 */
public enum ConferenceStatus {
    NULL, WAITING, CALLING, OFF_HOOK, RELEASE;
}
