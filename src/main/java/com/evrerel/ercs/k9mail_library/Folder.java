package com.evrerel.ercs.k9mail_library;

/**
 * A mailbox folder.
 */
public abstract class Folder {
    public static final int OPEN_MODE_RW = 0;
    public static final int OPEN_MODE_RO = 1;

    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }
}
