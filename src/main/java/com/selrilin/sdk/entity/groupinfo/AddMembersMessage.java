/*
 * Event carrying a group id and the members added to that group; the list is stored as passed in,
 * not copied, and the getter returns that same list.
 */
package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;

import com.selrilin.sdk.entity.CMMember;

import java.util.List;

/**
 * 添加群成员监听消息
 */
public class AddMembersMessage extends GroupInfo {

	private List<CMMember> addedCMMembers;

	public AddMembersMessage(String groupId,
			List<CMMember> addedCMMembers) {
		super(groupId);
		
		this.addedCMMembers = addedCMMembers;
	}

	public List<CMMember> getAddedCMMembers() {
		return addedCMMembers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
