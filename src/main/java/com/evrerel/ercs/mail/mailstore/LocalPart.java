/*
 * Read-only view of a stored message part: its id, message, account, display name, size and
 * attachment status.
 */
package com.evrerel.ercs.mail.mailstore;

public interface LocalPart {

    public long getId();

    public LocalMessage getMessage();

    public String getAccountUuid();

    public String getDisplayName();

    public boolean isFirstClassAttachment();

    public long getSize();
}
