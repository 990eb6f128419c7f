package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * 业务类型扩展: the business a message is for ("sms", "voicemail"), in the child "bizType".
 */
public class MessageBizExtention extends DefaultPacketExtension {

	public MessageBizExtention(String bizType) {
		super("x", "jabber:x:message:biz");
		setValue("bizType", bizType);
	}
}
