package com.selrilin.sdk.entity.messagebody;

import android.os.Parcelable;

/**
 * 消息体基类
 */
public abstract class MessageBody implements Parcelable {

	/**
	 * What the message carries: the text, or the local path of the file to send.
	 */
	public abstract String getContent();
}
