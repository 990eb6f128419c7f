/*
 * A group record holding an id, name, mute flag, description, capacity (100 by default), public
 * flag and a member list that is created on first add, and declared as a Smack extension with
 * element x in the jabber:x:createroom namespace. Identity rests on groupId alone, because equals
 * and hashCode ignore every other field, so two groups with the same id but different names count
 * as equal in sets and maps. addMember and addMembers grow the group's own list, while setMembers
 * keeps a reference to the caller's list, so later changes the caller makes to that list show up
 * here.
 */
package com.selrilin.sdk.entity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 群组实体
 * 
 */
public class CMGroup implements PacketExtension {
	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "jabber:x:createroom";
	private String groupId; // 群组ID
	private String groupName; // 群组名称
	private List<CMMember> memberList; // 群组成员
	private boolean isMute; // 群组是否全员禁言
	private String groupDesc; // 群组描述
	private int maxNumbers = 100; // 群组最大人员数
	private boolean isPublic = false; // 是否公开
	private String chairMan = null;

	public CMGroup() {
	}

	public CMGroup(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public CMGroup(String groupId, String groupName, boolean isMute) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.isMute = isMute;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isMute() {
		return isMute;
	}

	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public int getMaxNumbers() {
		return maxNumbers;
	}

	public void setMaxNumbers(int maxNumbers) {
		this.maxNumbers = maxNumbers;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * 获取群组成员列表
	 */
	public List<CMMember> getMembers() {
		return memberList;
	}

	/**
	 * 设置群组成员列表
	 */
	public void setMembers(List<CMMember> members) {
		this.memberList = members;
	}

	/**
	 * 获得群组成员拼接字符串
	 */
	public String getMembersString(String separator) {
		// Null or empty lists give an empty string, which also keeps the trailing-separator
		// removal below from running on an empty builder.
		if (memberList == null || memberList.size() <= 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (CMMember member : memberList) {
			// Each member's id must be non-null here. Two fixed ids are shown under set display
			// names; every other member adds getMemberNick, and a null nickname is appended as the
			// text null.
			if (member.getMemberId().equals("default_user_1")) {
				sb.append("小小");
			} else if (member.getMemberId().equals("default_user_2")) {
				sb.append("溪溪");
			} else {
				sb.append(member.getMemberNick());
			}
			sb.append(separator);
		}
		// Drops the separator after the last name; for nicknames A and B with separator ", " the
		// builder holds "A, B, " and becomes "A, B".
		sb.delete(sb.length() - separator.length(), sb.length());
		return sb.toString();
	}

	/**
	 * 获取群组成员数量
	 */
	public int getMembersCount() {
		return memberList == null ? 0 : memberList.size();
	}

	/**
	 * 添加成员
	 */
	public void addMember(CMMember member) {
		if (memberList == null)
			memberList = new ArrayList<CMMember>();
		memberList.add(member);
	}

	/**
	 * A null or empty list is ignored; duplicates are not filtered, so the same member can be
	 * added twice.
	 */
	public void addMembers(List<CMMember> members) {
		if (members == null || members.size() < 1)
			return;
		for (CMMember member : members) {
			addMember(member);
		}
	}

	/**
	 * 删除群组成员
	 */
	public void removeMember(CMMember member) {
		if (memberList != null) {
			// List.remove matches through CMMember.equals, so it removes the first entry with the
			// same memberId, whatever its nickname.
			memberList.remove(member);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CMGroup other = (CMGroup) obj;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		return true;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		return null;
	}

}
