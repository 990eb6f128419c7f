/*
 * Plain text message body whose single mutable string is both its text and its content, and is the
 * only value written to a Parcel.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文本消息实体
 */
public class TextMessageBody extends MessageBody {

	/** 消息内容 */
	private String messageContent;

	/**
	 * Used only through CREATOR; reads back the one string that writeToParcel stores.
	 */
	private TextMessageBody(Parcel in) {
		this.messageContent = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(messageContent);
	}

	public TextMessageBody(String messageText) {
		this.messageContent = messageText;
	}

	public String getMessageContent() {
		return messageContent;
	}

	/**
	 * Also changes the value that getContent reports and that any later writeToParcel writes.
	 */
	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getContent() {
		return getMessageContent();
	}

	public static final Parcelable.Creator<TextMessageBody> CREATOR = new Parcelable.Creator<TextMessageBody>() {
		public TextMessageBody createFromParcel(Parcel in) {
			return new TextMessageBody(in);
		}

		public TextMessageBody[] newArray(int size) {
			return new TextMessageBody[size];
		}
	};
}
