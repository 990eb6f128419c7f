/*
 * An XMP packet extension that asks for receipts of the given types, rendered as an empty request
 * element in the receipts namespace.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 回执请求: asks for the receipts of the given types ("arrive|read").
 */
public class DeliveryReceiptRequestAndType implements PacketExtension {

	private final String type;

	public DeliveryReceiptRequestAndType(String type) {
		this.type = type;
	}

	@Override
	public String getElementName() {
		return "request";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	@Override
	public CharSequence toXML() {
		// For example, type "arrive|read" renders as a request element with that type attribute,
		// opened and closed with no children.
		return new XmlStringBuilder(this).attribute("type", type).rightAngelBracket().closeElement(this);
	}
}
