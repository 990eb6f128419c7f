/*
 * A file message body for a voice clip that adds its duration in seconds to the file fields, both
 * when built and when parcelled.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 语音消息实体
 */
public class AudioMessageBody extends FileMessageBody {

	/** 时长(秒) */
	private int duration;

	/**
	 * Reads the file fields first, then duration, the same order in which writeToParcel writes
	 * them.
	 */
	private AudioMessageBody(Parcel in) {
		super(in);
		this.duration = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(duration);
	}

	/**
	 * 本地语音消息实体
	 */
	public AudioMessageBody(File audioFile, int duration) {
		super(audioFile);
		this.duration = duration;
	}

	/**
	 * 后台语音消息实体
	 */
	public AudioMessageBody(String fileName, String originalUri, int duration) {
		// The protected no-argument FileMessageBody constructor runs here, so localPath stays null
		// and fileLength stays 0.
		this.fileName = fileName;
		this.originalUri = originalUri;
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public static final Parcelable.Creator<AudioMessageBody> CREATOR = new Parcelable.Creator<AudioMessageBody>() {
		public AudioMessageBody createFromParcel(Parcel in) {
			return new AudioMessageBody(in);
		}

		public AudioMessageBody[] newArray(int size) {
			return new AudioMessageBody[size];
		}
	};
}
