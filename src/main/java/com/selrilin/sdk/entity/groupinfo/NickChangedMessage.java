package com.selrilin.sdk.entity.groupinfo;

/**
 * 群昵称变更消息
 */
public class NickChangedMessage extends GroupInfo {

	/**
	 * The member's new nick in the group named by groupId.
	 */
	private String nickName;

	public NickChangedMessage(String groupId, String nickName) {
		super(groupId);

		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}
}
