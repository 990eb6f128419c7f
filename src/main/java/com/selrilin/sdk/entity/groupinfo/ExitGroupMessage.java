/*
 * A group notice carrying only the id of the group left.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 退出群消息
 */
public class ExitGroupMessage extends GroupInfo {

	public ExitGroupMessage(String groupId) {
		super(groupId);
	}
}
