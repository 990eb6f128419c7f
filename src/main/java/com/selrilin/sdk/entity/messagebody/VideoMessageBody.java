/*
 * A file message body for a video that adds a thumbnail URL and a duration in seconds. It is built
 * either from a local file or from server data, and its extra fields are parcelled after the file
 * fields.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 视频消息实体
 */
public class VideoMessageBody extends FileMessageBody {

	/** 缩略图地址 */
	private String thumbnailUrl;

	/** 时长(秒) */
	private int duration;

	/**
	 * Reads the file fields, then thumbnailUrl, then duration, in the order writeToParcel writes
	 * them.
	 */
	private VideoMessageBody(Parcel in) {
		super(in);
		this.thumbnailUrl = in.readString();
		this.duration = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(thumbnailUrl);
		dest.writeInt(duration);
	}

	/**
	 * 本地视频消息实体
	 */
	public VideoMessageBody(File videoFile, int duration) {
		// thumbnailUrl stays null here until setThumbnailUrl is called.
		super(videoFile);
		this.duration = duration;
	}

	/**
	 * 后台视频消息实体
	 */
	public VideoMessageBody(String fileName, String originalUri, String thumbnailUrl, long fileLength, int duration) {
		// localPath stays null, so getContent returns null for this body.
		super(fileName, fileLength, originalUri);
		this.thumbnailUrl = thumbnailUrl;
		this.duration = duration;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getDuration() {
		return duration;
	}

	public static final Parcelable.Creator<VideoMessageBody> CREATOR = new Parcelable.Creator<VideoMessageBody>() {
		public VideoMessageBody createFromParcel(Parcel in) {
			return new VideoMessageBody(in);
		}

		public VideoMessageBody[] newArray(int size) {
			return new VideoMessageBody[size];
		}
	};
}
