/*
 * Part of the stand-in for the company HTTP API (see ApiServer): the discover tab: plug-ins, work moments and the cloud disk.
 */
package com.evrerel.ercs.stub;

public class DiscoverApi {
    private final ApiServer api;

    DiscoverApi(ApiServer api) {
        this.api = api;
    }
}
