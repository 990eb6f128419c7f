/*
 * Holds an acknowledgement's recipient and guid; the sender is not set by the constructor and
 * stays null until setFrom runs.
 */
package com.selrilin.sdk.entity;

public class AckMessage {
	private String to;
	private String from;
	private long guid;
	
	
	public AckMessage(String to, long guid) {
		super();
		this.to = to;
		this.guid = guid;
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
