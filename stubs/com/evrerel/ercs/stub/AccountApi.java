/*
 * Part of the stand-in for the company HTTP API (see ApiServer): accounts, teams, members, profile, settings, licences and purchases (issue: account and corporation jobs).
 */
package com.evrerel.ercs.stub;

public class AccountApi {
    private final ApiServer api;

    AccountApi(ApiServer api) {
        this.api = api;
    }
}
