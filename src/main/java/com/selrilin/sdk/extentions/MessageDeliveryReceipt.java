/*
 * A packet extension telling the server which packet arrived, rendered as an empty received
 * element holding that id.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 收到消息回执: tells the server that the message with this packet id arrived.
 */
public class MessageDeliveryReceipt implements PacketExtension {

	private final String packetId;

	public MessageDeliveryReceipt(String packetId) {
		this.packetId = packetId;
	}

	@Override
	public String getElementName() {
		return "received";
	}

	@Override
	public String getNamespace() {
		return "urn:cmcc:xmpp:receipts";
	}

	@Override
	public CharSequence toXML() {
		// For an id of "abc", this renders a received element in its namespace with the attribute
		// id="abc" and no children.
		return new XmlStringBuilder(this).attribute("id", packetId).rightAngelBracket().closeElement(this);
	}
}
