/*
 * Part of the stand-in for the company HTTP API (see ApiServer): contacts and the organisation tree.
 */
package com.evrerel.ercs.stub;

public class ContactApi {
    private final ApiServer api;

    ContactApi(ApiServer api) {
        this.api = api;
    }
}
