/*
 * A packet extension wrapping one string in an extraData child. Its Provider turns an incoming
 * element of that namespace back into this type.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 消息附加数据: the app's own text that goes with a message, in the child "extraData".
 */
public class ExtraMessageData extends DefaultPacketExtension {

	public ExtraMessageData(String extraData) {
		super("x", "jabber:x:message:extraData");
		setValue("extraData", extraData);
	}

	public String getExtraData() {
		return getValue("extraData");
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// parseDefaultExtension collects the child elements as name-value pairs, and only
			// extraData is kept, so any other child is dropped.
			DefaultPacketExtension read = (DefaultPacketExtension) PacketParserUtils.parseDefaultExtension(parser);
			return new ExtraMessageData(read.getValue("extraData"));
		}
	}
}
