/*
 * Group event naming the single member removed from a group, stored as passed in and returned by
 * the getter.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

/**
 * 踢出群成员消息
 */
public class KickMemberMessage extends GroupInfo {

	private CMMember kickedMember;

	public KickMemberMessage(String groupId, CMMember kickedMember) {
		super(groupId);
		
		this.kickedMember = kickedMember;
	}

	public CMMember getKickedMember() {
		return kickedMember;
	}
}
