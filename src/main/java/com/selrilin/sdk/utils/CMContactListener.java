package com.selrilin.sdk.utils;

/**
 * 联系人回调类: an app overrides the events it wants; the others do nothing.
 */
public class CMContactListener {

	/**
	 * user asks to add this user as a contact, saying reason.
	 */
	public void onContactInvited(String user, String reason) {
	}

	public void onContactAgreed(String user) {
	}

	public void onContactAdded(String user) {
	}

	public void onContactRefused(String user) {
	}

	public void onContactDeleted(String user) {
	}

	/**
	 * A contact's new phone or new nick name; the one not changed is null.
	 */
	public void onContactInfoUpdated(String user, String newPhone, String newNickName) {
	}
}
