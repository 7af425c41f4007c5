/*
 * Part of the stand-in for the company HTTP API (see ApiServer): conferences and tele-conferences.
 */
package com.evrerel.ercs.stub;

public class ConferenceApi {
    private final ApiServer api;

    ConferenceApi(ApiServer api) {
        this.api = api;
    }
}
