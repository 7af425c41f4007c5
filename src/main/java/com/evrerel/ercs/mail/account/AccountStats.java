package com.evrerel.ercs.mail.account;

import java.io.Serializable;

/**
 * Account statistics container class.
 */
public class AccountStats implements Serializable {
    private static final long serialVersionUID = -5706839923710842234L;
    /**
     * -1 means the size is unknown; any real size is zero or more.
     */
    public long size = -1;

    // Number of unread messages
    public int unreadMessageCount = 0;

    // Number of flagged messages
    public int flaggedMessageCount = 0;

    /**
     * Defaults to true, so an account counts as available until a caller sets otherwise.
     */
    public boolean available = true;
}
