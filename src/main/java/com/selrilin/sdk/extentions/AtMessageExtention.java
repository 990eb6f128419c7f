package com.selrilin.sdk.extentions;

import android.text.TextUtils;

import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * @消息扩展: the mentioned user names, joined by ";" in the child "names".
 */
public class AtMessageExtention extends DefaultPacketExtension {

	public AtMessageExtention(List<String> userNames) {
		super("x", "jabber:x:atMessageExtention");
		setValue("names", TextUtils.join(";", userNames));
	}
}
