/*
 * Parameters for a history query for one target user: a message count (-1 by default), a direction
 * flag, begin and end guids and an include flag, none of which this class checks. One constructor
 * sets the starting guid and the other sets the direction; anything left out keeps its default
 * (inverse false, guids 0, include false) until a setter changes it.
 */
package com.selrilin.sdk.entity;

/**
 * 消息历史
 * 
 */
public class MessageHistory {

	private String targetUserName;

	private int count = -1;

	private boolean inverse = false;

	private long beginGuid;

	private long endGuid;
	private boolean include = false;

	public MessageHistory(String targetUserName, long beginGuid, int count) {
		super();
		this.targetUserName = targetUserName;
		this.beginGuid = beginGuid;
		this.count = count;
	}

	public MessageHistory(String targetUserName, boolean inverse, int count) {
		super();
		this.targetUserName = targetUserName;
		this.inverse = inverse;
		this.count = count;
	}

	public String getTargetUserName() {
		return targetUserName;
	}

	public int getCount() {
		return count;
	}

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}

	public void setTargetUserName(String targetUserName) {
		this.targetUserName = targetUserName;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * 消息开始唯一标识
	 */
	public long getBeginGuid() {
		return beginGuid;
	}

	public void setBeginGuid(long beginGuid) {
		this.beginGuid = beginGuid;
	}

	/**
	 * 消息结束唯一标识
	 */
	public long getEndGuid() {
		return endGuid;
	}

	public void setEndGuid(long endGuid) {
		this.endGuid = endGuid;
	}

}
