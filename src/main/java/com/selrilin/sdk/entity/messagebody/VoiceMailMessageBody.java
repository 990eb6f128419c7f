/*
 * A file message body for a voice-mail clip that adds a duration in seconds, which is parcelled
 * after the file fields.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 语音留言消息实体
 */
public class VoiceMailMessageBody extends FileMessageBody {

	/** 时长(秒) */
	private int duration;

	/**
	 * duration is read last, matching writeToParcel.
	 */
	private VoiceMailMessageBody(Parcel in) {
		super(in);
		this.duration = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(duration);
	}

	/**
	 * 本地语音留言消息实体
	 */
	public VoiceMailMessageBody(File voiceFile, int duration) {
		// A null voiceFile leaves the file fields unset while duration is still stored.
		super(voiceFile);
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public static final Parcelable.Creator<VoiceMailMessageBody> CREATOR = new Parcelable.Creator<VoiceMailMessageBody>() {
		public VoiceMailMessageBody createFromParcel(Parcel in) {
			return new VoiceMailMessageBody(in);
		}

		public VoiceMailMessageBody[] newArray(int size) {
			return new VoiceMailMessageBody[size];
		}
	};
}
