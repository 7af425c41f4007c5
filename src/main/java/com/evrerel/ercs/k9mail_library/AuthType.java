package com.evrerel.ercs.k9mail_library;

/**
 * How the client authenticates. Only a plain user name and password is used.
 */
public enum AuthType {
    PLAIN
}
