/*
 * A packet extension carrying a group's new name in a groupName child. Its Provider rebuilds it
 * from incoming XML.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 群名修改通知: the group's new name, in the child "groupName" of x (set-natural-name).
 */
public class GroupChatSetName extends DefaultPacketExtension {

	public GroupChatSetName(String groupName) {
		super("x", "set-natural-name");
		setValue("groupName", groupName);
	}

	public String getGroupName() {
		return getValue("groupName");
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Only the groupName child is taken from the parsed element; any other children are
			// not kept.
			DefaultPacketExtension read = (DefaultPacketExtension) PacketParserUtils.parseDefaultExtension(parser);
			return new GroupChatSetName(read.getValue("groupName"));
		}
	}
}
