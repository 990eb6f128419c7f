/*
 * A group notice carrying only the id of the dissolved group.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 群解散消息
 */
public class GroupDestroyedMessage extends GroupInfo {

	public GroupDestroyedMessage(String groupId) {
		super(groupId);
	}
}
