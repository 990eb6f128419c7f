/*
 * SMS text message body that holds one mutable string; that string is also its content and is the
 * only value carried through a Parcel.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 短信文本消息实体
 */
public class SMSMessageBody extends MessageBody {

	/** 消息内容 */
	private String messageContent;

	/**
	 * Reads the one string that writeToParcel writes; CREATOR calls this when rebuilding a body
	 * from a Parcel.
	 */
	private SMSMessageBody(Parcel in) {
		this.messageContent = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(messageContent);
	}

	public SMSMessageBody(String messageText) {
		this.messageContent = messageText;
	}

	public String getMessageContent() {
		return messageContent;
	}

	/**
	 * Also changes what getContent returns, since both read this field.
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

	public static final Parcelable.Creator<SMSMessageBody> CREATOR = new Parcelable.Creator<SMSMessageBody>() {
		public SMSMessageBody createFromParcel(Parcel in) {
			return new SMSMessageBody(in);
		}

		public SMSMessageBody[] newArray(int size) {
			return new SMSMessageBody[size];
		}
	};
}
