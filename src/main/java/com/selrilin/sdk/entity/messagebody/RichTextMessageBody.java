/*
 * A message body for a shared web link, holding its title, address, summary and icon URL. It is
 * parcelled as four strings, and getContent returns the address.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 富文本消息实体: a link to a web page with its title, summary and icon.
 */
public class RichTextMessageBody extends MessageBody {

	private String title;

	private String webSite;

	private String summary;

	private String iconUrl;

	private RichTextMessageBody(Parcel in) {
		// Java evaluates arguments left to right, so the four reads land in title, webSite,
		// summary and iconUrl, the same order writeToParcel writes them.
		this(in.readString(), in.readString(), in.readString(), in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(webSite);
		dest.writeString(summary);
		dest.writeString(iconUrl);
	}

	public RichTextMessageBody(String title, String webSite, String summary, String iconUrl) {
		this.title = title;
		this.webSite = webSite;
		this.summary = summary;
		this.iconUrl = iconUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getWebSite() {
		return webSite;
	}

	public String getSummary() {
		return summary;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The web site the message links to.
	 */
	@Override
	public String getContent() {
		// Unlike the file bodies, the content here is the link itself, not a local path.
		return getWebSite();
	}

	/**
	 * The private Parcel constructor is reached only through this creator.
	 */
	public static final Parcelable.Creator<RichTextMessageBody> CREATOR = new Parcelable.Creator<RichTextMessageBody>() {
		public RichTextMessageBody createFromParcel(Parcel in) {
			return new RichTextMessageBody(in);
		}

		public RichTextMessageBody[] newArray(int size) {
			return new RichTextMessageBody[size];
		}
	};
}
