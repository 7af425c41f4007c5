/*
 * Contract for a mail account that has a UUID plus an editable description and email address.
 */
package com.evrerel.ercs.mail.account;

public interface BaseAccount {

	public abstract String getUuid();

	public abstract String getDescription();

	public abstract void setDescription(String description);

	public abstract String getEmail();

	public abstract void setEmail(String email);
}
