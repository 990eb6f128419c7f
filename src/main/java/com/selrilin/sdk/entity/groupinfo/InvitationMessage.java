/*
 * Group invitation event that pairs a group id with whether an invitation was received, accepted
 * or declined.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 邀请信息
 */
public class InvitationMessage extends GroupInfo {

	private Type type;

	public enum Type {
		invitationReceived, invitationAccpted, invitationDeclined
	}

	public InvitationMessage(String groupId, Type type) {
		super(groupId);
		
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
