/*
 * A packet extension describing a file-like message as child elements of x. The first constructor
 * records a numeric content type and a file name. The second records rich text with type 13. The
 * setters add links, size, duration, dimensions and coordinates, and the string setters skip null
 * values so that no empty child is written.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * 文件消息扩展: what a receiver needs of a file, picture, audio, video, location or rich text
 * message, each as a child element of x (jabber:x:fileMessageExtention).
 */
public class FileMessageExtention extends DefaultPacketExtension {

	public static final String NAMESPACE = "jabber:x:fileMessageExtention";

	/**
	 * The content type is written as decimal text; for example, 5 becomes "5".
	 */
	public FileMessageExtention(String fileName, int contentType) {
		super("x", NAMESPACE);
		setValue("fileType", String.valueOf(contentType));
		// A null fileName adds no fileName child at all.
		if (fileName != null) {
			setValue("fileName", fileName);
		}
	}

	/**
	 * 富文本 (content type 13)
	 */
	public FileMessageExtention(String title, String webSite, String summary, String iconUrl) {
		super("x", NAMESPACE);
		// Rich text always carries type 13, whatever types other messages use.
		setValue("fileType", "13");
		setText("title", title);
		setText("webSite", webSite);
		setText("summary", summary);
		setText("iconUrl", iconUrl);
	}

	/**
	 * Leaves out null values, so a later getValue for that name returns nothing instead of an
	 * empty child.
	 */
	private void setText(String name, String value) {
		if (value != null) {
			setValue(name, value);
		}
	}

	public String getOriginal_link() {
		return getValue("original_link");
	}

	public void setOriginal_link(String link) {
		setText("original_link", link);
	}

	public String getMiddle_link() {
		return getValue("middle_link");
	}

	public void setMiddle_link(String link) {
		setText("middle_link", link);
	}

	public String getSmall_link() {
		return getValue("small_link");
	}

	public void setSmall_link(String link) {
		setText("small_link", link);
	}

	/**
	 * The numeric setters always add a child, even for 0.
	 */
	public void setFileLength(long fileLength) {
		setValue("fileLength", String.valueOf(fileLength));
	}

	public void setDuration(int duration) {
		setValue("duration", String.valueOf(duration));
	}

	public void setWidth(int width) {
		setValue("width", String.valueOf(width));
	}

	public void setHeight(int height) {
		setValue("height", String.valueOf(height));
	}

	/**
	 * String.valueOf gives Java's double text; for example, 39.9 becomes "39.9".
	 */
	public void setLatitude(double latitude) {
		setValue("latitude", String.valueOf(latitude));
	}

	public void setLongitude(double longitude) {
		setValue("longitude", String.valueOf(longitude));
	}

	public void setLocationDesc(String locationDesc) {
		setText("location_desc", locationDesc);
	}
}
