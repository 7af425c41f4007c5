/*
 * Part of the stand-in for the company HTTP API (see ApiServer): the HTTP side of IM: imadapter client parameters, conversation sync, group list, history, file upload.
 */
package com.evrerel.ercs.stub;

public class ImApi {
    private final ApiServer api;

    ImApi(ApiServer api) {
        this.api = api;
    }
}
