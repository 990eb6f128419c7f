/*
 * Group rename event that can pass through an Android Parcel; it writes the group id and then the
 * name, and reads them back in that order.
 */
package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设置群名称监听消息
 */
public class SetNameMessage extends GroupInfo {

	private String groupName;

	private SetNameMessage(Parcel in) {
		// The first string read is the group id, matching writeToParcel, so it must be read before
		// the name.
		super(in.readString());
		this.groupName = in.readString();
	}

	public SetNameMessage(String groupId, String groupName) {
		super(groupId);

		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(groupId);
		dest.writeString(groupName);
	}

	public static final Parcelable.Creator<SetNameMessage> CREATOR = new Parcelable.Creator<SetNameMessage>() {
		public SetNameMessage createFromParcel(Parcel in) {
			return new SetNameMessage(in);
		}

		public SetNameMessage[] newArray(int size) {
			return new SetNameMessage[size];
		}
	};
}
