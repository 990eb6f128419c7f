/*
 * A location message: coordinates, a description and a map picture sent as a file, whose pixel
 * size is set separately. The file fields come from FileMessageBody, and the location fields
 * follow them in the parcel.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 位置消息实体: a place and a map picture of it, sent as an image file.
 */
public class LocationMessageBody extends FileMessageBody {

	private double latitude;

	private double longitude;

	/** 位置描述 */
	private String address;

	/** 地图图片宽度 */
	private int width;

	/** 地图图片高度 */
	private int height;

	/**
	 * Reads the file fields, then latitude, longitude, address, width and height, in the order
	 * writeToParcel writes them.
	 */
	private LocationMessageBody(Parcel in) {
		super(in);
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.address = in.readString();
		this.width = in.readInt();
		this.height = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(address);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	/**
	 * @param mapImage the local map picture to send, or null for a received location
	 */
	public LocationMessageBody(double latitude, double longitude, String address, File mapImage) {
		// A null mapImage leaves the file fields unset, and width and height stay 0 until setWidth
		// and setHeight are called.
		super(mapImage);
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Not set by the constructor.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Rebuilds through the private Parcel constructor, so every field, width and height included,
	 * survives the round trip.
	 */
	public static final Parcelable.Creator<LocationMessageBody> CREATOR = new Parcelable.Creator<LocationMessageBody>() {
		public LocationMessageBody createFromParcel(Parcel in) {
			return new LocationMessageBody(in);
		}

		public LocationMessageBody[] newArray(int size) {
			return new LocationMessageBody[size];
		}
	};
}
