package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群消息信息: the group a message or notice belongs to. Subclasses tell which notice it is.
 */
public class GroupInfo implements Parcelable {

	protected String groupId;

	public GroupInfo(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(groupId);
	}

	public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>() {
		public GroupInfo createFromParcel(Parcel in) {
			return new GroupInfo(in.readString());
		}

		public GroupInfo[] newArray(int size) {
			return new GroupInfo[size];
		}
	};
}
