/*
 * The two-outcome result passed to the create, add, kick and recall callbacks.
 */
package com.evrerel.ercs.conference.constant;

/**
 * 会议请求的结果类型
 */
public enum ConferenceRequestStatus {

    SUCCESS, FAILED;
}
