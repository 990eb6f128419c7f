package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * 指令消息: tells contacts that this user's phone or nick name changed; the content is the new value.
 * The kind is the static type at the time the message is written.
 */
public class InstructionMessage extends DefaultPacketExtension {

	public enum Type {
		ContactnewPhone, contactNewNickName
	}

	public static Type type;

	public InstructionMessage(String content) {
		super("Instruction", "http://jabber.org/protocol/Instruction");
		setValue("content", content);
	}

	@Override
	public CharSequence toXML() {
		setValue("type", type.name());
		return super.toXML();
	}
}
