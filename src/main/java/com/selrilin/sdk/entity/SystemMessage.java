/*
 * Holds one system message. Sender and time come through the constructor, and packet id, title,
 * type and content are filled later by setters.
 */
package com.selrilin.sdk.entity;

public class SystemMessage {
	public static final String MSGID="msgid";
	public static final String MSGBIZTYPE="msgbiztype";
	public static final String TITLE="title";
	public static final String CONTENT="content";
	private String packetId;
	private String title;
	private String type;
	private String from;
	private long time;
	private String content;
	
	/**
	 * Only from and time are set here, so packet id, title, type and content stay null until their
	 * setters run, and readers must expect null.
	 */
	public SystemMessage(String from, long time) {
		super();

		this.from = from;
		this.time = time;
	}


	public String getPacketId() {
		return packetId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
}
