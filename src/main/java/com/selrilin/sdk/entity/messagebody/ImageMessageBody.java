/*
 * Image message body built either from a local file or from image addresses the server supplies at
 * three sizes. Both kinds go through a Parcel with the same eight-value layout: local path, file
 * name, length, then the original, middle and small addresses, then width and height. Width and
 * height are set only through their setters and stay 0 otherwise.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 图片消息实体
 * 
 */
public class ImageMessageBody extends FileMessageBody implements Parcelable {

	/** 图片宽度 */
	private int width;

	/** 图片高度 */
	private int height;

	/** 中等图地址 */
	private String middleUri;

	/**
	 * Thumbnail address, the smallest of the three image addresses.
	 */
	private String smallUri;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
	 * made to the other too, or every later value shifts.
	 */
	private ImageMessageBody(Parcel in) {

		this.localPath = in.readString();
		this.fileName = in.readString();
		this.fileLength = in.readLong();

		this.originalUri = in.readString();
		this.middleUri = in.readString();
		this.smallUri = in.readString();

		this.width = in.readInt();
		this.height = in.readInt();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(localPath);
		dest.writeString(fileName);
		dest.writeLong(fileLength);
		dest.writeString(originalUri);
		dest.writeString(middleUri);
		dest.writeString(smallUri);
		dest.writeInt(width);
		dest.writeInt(height);

	}

	/**
	 * 本地图片消息实体
	 * 
	 * @param imageFile
	 *            本地图片文件
	 */
	public ImageMessageBody(File imageFile) {
		// A null file leaves the path, name and length unset instead of throwing.
		if (null != imageFile) {
			this.localPath = imageFile.getAbsolutePath();
			this.fileName = imageFile.getName();
			// File.length() returns 0 when the file does not exist, so a missing file gives a
			// length of zero rather than an error.
			this.fileLength = imageFile.length();
		}
	}

	/**
	 * 后台图片消息实体
	 * 
	 * @param fileName
	 *            图片名称
	 * @param originalUri
	 *            后台返回的高清图片地址
	 * @param middleUri
	 *            后台返回的中等图片地址
	 * @param smallUri
	 *            后台返回的缩略图地址
	 */
	public ImageMessageBody(String fileName, String originalUri,
			String middleUri, String smallUri) {
		// localPath is not assigned here, so a body built this way has no local file for
		// getContent to report.
		this.fileName = fileName;
		this.originalUri = originalUri;
		this.middleUri = middleUri;
		this.smallUri = smallUri;
	}

	/**
	 * 获取图片宽度
	 * 
	 * @return 图片宽度
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 设置图片宽度
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * 获取图片高度
	 * 
	 * @return 图片高度
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * 设置图片高度
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/*******************************************************************************
	 * 功能 :设置中等图
	 * 
	 * @param middleUri
	 * @return void
	 ******************************************************************************/
	public void setMiddleUri(String middleUri) {
		this.middleUri = middleUri;
	}

	/*******************************************************************************
	 * 功能 :获取中等图地址
	 * 
	 * @return String
	 ******************************************************************************/
	public String getMiddleUri() {
		return middleUri;
	}

	/*******************************************************************************
	 * 功能 :获取缩略图的地址
	 * 
	 * @return String
	 ******************************************************************************/
	public String getSmallUri() {
		return smallUri;
	}

	/*******************************************************************************
	 * 功能 :设置缩略图 的地址
	 * 
	 * @param smallUri
	 * @return void
	 ******************************************************************************/
	public void setSmallUri(String smallUri) {
		this.smallUri = smallUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getContent() {
		return getLocalPath();
	}

	public static final Parcelable.Creator<ImageMessageBody> CREATOR = new Parcelable.Creator<ImageMessageBody>() {
		public ImageMessageBody createFromParcel(Parcel in) {
			return new ImageMessageBody(in);
		}

		public ImageMessageBody[] newArray(int size) {
			return new ImageMessageBody[size];
		}
	};
}
