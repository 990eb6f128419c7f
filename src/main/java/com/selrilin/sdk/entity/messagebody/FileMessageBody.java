/*
 * A message body for a file, either sent from a local path or received with a server address
 * (originalUri). Its fields are parcelled in one fixed order, and the audio, video, voice-mail and
 * location subclasses call into it before appending their own fields. getContent gives the local
 * path.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 文件消息实体: a local file to send, or a received file the server keeps at originalUri.
 */
public class FileMessageBody extends MessageBody {

	/** 本地文件路径 */
	protected String localPath;

	/** 文件名 */
	protected String fileName;

	/** 文件大小 */
	protected long fileLength;

	/** 后台返回的文件地址 */
	protected String originalUri;

	/**
	 * Used by subclasses that set the file fields themselves, which leaves every field at its
	 * default.
	 */
	protected FileMessageBody() {
	}

	/**
	 * Reads in the order writeToParcel writes: localPath, fileName, fileLength, originalUri.
	 */
	protected FileMessageBody(Parcel in) {
		this.localPath = in.readString();
		this.fileName = in.readString();
		this.fileLength = in.readLong();
		this.originalUri = in.readString();
	}

	/**
	 * Subclasses call this first and then append their own fields, so any reordering here must
	 * also be made in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(localPath);
		dest.writeString(fileName);
		dest.writeLong(fileLength);
		dest.writeString(originalUri);
	}

	/**
	 * 本地文件消息实体; a null file leaves the fields unset.
	 */
	public FileMessageBody(File file) {
		// With a null file, localPath, fileName and fileLength keep their defaults of null, null
		// and 0.
		if (null != file) {
			this.localPath = file.getAbsolutePath();
			this.fileName = file.getName();
			// File.length() gives 0 for a file that does not exist, so a wrong path gives a length
			// of 0 rather than an error.
			this.fileLength = file.length();
		}
	}

	/**
	 * 后台文件消息实体
	 */
	public FileMessageBody(String fileName, long fileLength, String originalUri) {
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.originalUri = originalUri;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public String getOriginalUri() {
		return originalUri;
	}

	public void setOriginalUri(String originalUri) {
		this.originalUri = originalUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Null for a body built from server data, since only the File constructor sets localPath.
	 */
	@Override
	public String getContent() {
		return getLocalPath();
	}

	/**
	 * Restores a plain FileMessageBody; each subclass has its own CREATOR, because this one would
	 * drop their extra fields.
	 */
	public static final Parcelable.Creator<FileMessageBody> CREATOR = new Parcelable.Creator<FileMessageBody>() {
		public FileMessageBody createFromParcel(Parcel in) {
			return new FileMessageBody(in);
		}

		public FileMessageBody[] newArray(int size) {
			return new FileMessageBody[size];
		}
	};
}
