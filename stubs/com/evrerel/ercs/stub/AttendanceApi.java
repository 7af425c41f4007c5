/*
 * Part of the stand-in for the company HTTP API (see ApiServer): attendance: rules, sign-in, records and statistics.
 */
package com.evrerel.ercs.stub;

public class AttendanceApi {
    private final ApiServer api;

    AttendanceApi(ApiServer api) {
        this.api = api;
    }
}
