/*
 * Text message body with a list of mentioned usernames; it is written to a Parcel as the text
 * followed by the list, and CREATOR rebuilds it.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 包含@人的文本消息实体
 */
public class AtTextMessageBody extends MessageBody {

	/** 消息内容 */
	private String messageContent;
	
	/** 被@的人列表 */
	private List<String> atUsernames;

	/**
	 * Returns the stored list itself, so changes a caller makes to it also change this body.
	 */
	public List<String> getAtUsernames() {
		return atUsernames;
	}

	/**
	 * Restores the message content, then the mentioned users. Reads must stay in the same order as
	 * the writes.
	 */
	private AtTextMessageBody(Parcel in) {

		this.messageContent = in.readString();
		// Pairs with writeStringList; a null list written there comes back as null here rather
		// than as an empty list.
		this.atUsernames = in.createStringArrayList();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(messageContent);
		dest.writeStringList(atUsernames);
	}

	public AtTextMessageBody(String messageText, List<String> atUsernames) {
		this.messageContent = messageText;
		this.atUsernames = atUsernames;
	}
	
	public String getMessageContent() {
		return messageContent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getContent() {
		return getMessageContent();
	}

	public static final Parcelable.Creator<AtTextMessageBody> CREATOR = new Parcelable.Creator<AtTextMessageBody>() {
		public AtTextMessageBody createFromParcel(Parcel in) {
			return new AtTextMessageBody(in);
		}

		public AtTextMessageBody[] newArray(int size) {
			return new AtTextMessageBody[size];
		}
	};
}
