/*
 * Part of the stand-in for the company HTTP API (see ApiServer): tasks, their dynamics and attachments.
 */
package com.evrerel.ercs.stub;

public class TaskApi {
    private final ApiServer api;

    TaskApi(ApiServer api) {
        this.api = api;
    }
}
