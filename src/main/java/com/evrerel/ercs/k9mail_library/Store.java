package com.evrerel.ercs.k9mail_library;

/**
 * A place where messages are kept.
 */
public abstract class Store {

    /**
     * Connects and logs in once to prove the settings work, then disconnects.
     */
    public abstract void checkSettings() throws MessagingException;
}
