/*
 * Values whose names match the eight IConferenceListener callbacks, from NOTIFY to DESTROY_VIEW.
 */
package com.evrerel.ercs.conference.constant;

public enum ConferenceListenerResult {
    NOTIFY, RELEASE, ADD, KICK, RECALL, VIEW_CHANGE, TIME_UPDATE, DESTROY_VIEW
}
