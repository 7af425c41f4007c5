/*
 * Holds an acknowledgement for one message guid sent to a recipient; the constructor leaves the
 * sender null until setFrom fills it in.
 */
package com.selrilin.sdk.entity;

public class AckMessage {
	private long guid;
	private String from;
	private String to;
	public AckMessage(String to,long guid){
		this.to=to;
		this.guid=guid;
	}
	public String getTo() {
		return to;
	}
	public String getFrom() {
		return from;
	}
	public long getGuid() {
		return guid;
	}
	public void setFrom(String from) {
		this.from = from;
	}
}
