/*
 * A message body that is also a Smack packet extension, turning a business type and a free-form
 * data string into an x element in the pubacct namespace. The constructor rejects a null bizType
 * and turns a null extraData into an empty string, so getContent and getExtraData return a
 * non-null value for bodies built through it. CMMessage.buildBizMessage in the same package is
 * what reaches the protected constructor.
 */
package com.selrilin.sdk.entity;

import android.os.Parcel;

import com.selrilin.sdk.entity.messagebody.MessageBody;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 
 *	公众号消息，实现了XML标准
 */
public class BizMessageBody extends MessageBody implements PacketExtension {

	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "http://jabber.org/protocol/pubacct";
	private String bizType;
	private String to;
	private String from;
	private String extraData;
	protected BizMessageBody(String bizType, String extraData) {
		this.bizType = bizType;
		if (this.bizType == null)
			throw new IllegalArgumentException("bizType cannot be null");
		this.extraData = extraData == null ? "" : extraData;
	}

	public String getTo() {
		return to;
	}

	public String getExtraData() {
		return extraData;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		buf.append(" xmlns=\"").append(NAMESPACE).append("\">");
		buf.append("<msg>");
		buf.append("<msgbiztype>").append(bizType).append("</msgbiztype>");
		buf.append("<msg_id>").append("PADATA_MSG").append("</msg_id>");
		buf.append("<msg_content>").append(StringUtils.escapeForXML(extraData)).append("</msg_content>");
		buf.append("</msg>");
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int i) {
	}

	@Override
	public String getContent() {
		return getExtraData();
	}

}
