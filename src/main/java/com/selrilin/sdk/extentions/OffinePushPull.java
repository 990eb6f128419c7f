package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 离线消息数: how many messages were kept for the user while offline, in the child "count"; the
 * server sends it with the newest one, and the app pulls the rest from the history.
 */
public class OffinePushPull extends DefaultPacketExtension {

	public OffinePushPull(int count) {
		super("x", "cmcc:offline:pushpull:count");
		setValue("count", String.valueOf(count));
	}

	public int getCount() {
		return Integer.parseInt(getValue("count"));
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			DefaultPacketExtension read = (DefaultPacketExtension) PacketParserUtils.parseDefaultExtension(parser);
			return new OffinePushPull(Integer.parseInt(read.getValue("count").trim()));
		}
	}
}
