/*
 * Group event that records which member became the group's owner, together with the group id.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

/**
 * 群主变更信息
 */
public class OwnerChangedMessage extends GroupInfo {

	private CMMember owner;

	public OwnerChangedMessage(String groupId, CMMember owner) {
		super(groupId);
		
		this.owner = owner;
	}

	public CMMember getOwner() {
		return owner;
	}
}
