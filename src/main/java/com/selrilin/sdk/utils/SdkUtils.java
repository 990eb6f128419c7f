package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.DoPresenceMessage;
import com.selrilin.sdk.business.UpdateContactInfoMessage;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.manager.CMIMHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

/**
 * App客户端 工具类
 *
 * A user's JID is "<user name>_<app key>@<service>", a group's "<group id>@conference.<service>",
 * and a room occupant's resource is "<user name> <nick>".
 */
public class SdkUtils {

	/**
	 * The full JID the server bound at the last login, e.g. "alice_123456ab@im.host/Smack".
	 */
	public static String myJid;

	private static final int MAX_NAME_LENGTH = 32;

	/**
	 * Joins the contact listener, the message listener and the listeners for presence and contact
	 * info changes to the logged-in connection, then sends available presence so that the server
	 * delivers to this session, the messages kept while offline included.
	 */
	public static void addListeners(CMContactListener contactListener, CMChatListener.CMMessageReceivedCallBack messageCallBack) throws NullPointerException {
		CMIMHelper.getCmMessageManager().addMessageListener(messageCallBack);
		CMIMHelper.getCmContactManager().setCMContactListener(contactListener);
		XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
		DoPresenceMessage.addPresenceListener(connection);
		UpdateContactInfoMessage.addPresenceListener(connection);
		XMPPConnectionManager.getInstance().sendOnlinePacket();
	}

	/**
	 * 6 digits then 2 letters, spaces around it aside.
	 */
	public static boolean checkAppKey(String appKey) {
		return appKey != null && appKey.trim().matches("[0-9]{6}[a-zA-Z]{2}");
	}

	/**
	 * Letters, digits and "_", at most 32.
	 */
	public static boolean checkUserName(String userName) {
		return userName != null && userName.matches("[a-zA-Z0-9_]{1," + MAX_NAME_LENGTH + "}");
	}

	/**
	 * Not blank, at most 32 characters.
	 */
	public static boolean checkNickName(String nickName) {
		return nickName != null && nickName.trim().length() > 0 && nickName.length() <= MAX_NAME_LENGTH;
	}

	public static boolean checkPassWord(String passWord) {
		return checkPassWord(passWord, true);
	}

	/**
	 * A new password (isNew) takes 6 to 16 visible ASCII characters; an existing one anything up
	 * to 32 characters without spaces.
	 */
	public static boolean checkPassWord(String passWord, boolean isNew) {
		if (passWord == null) {
			return false;
		}
		return isNew ? passWord.matches("[\\x21-\\x7E]{6,16}") : passWord.matches("\\S{1," + MAX_NAME_LENGTH + "}");
	}

	/**
	 * 4 digits.
	 */
	public static boolean checkVerificationCode(String code) {
		return code != null && code.matches("[0-9]{4}");
	}

	/**
	 * 11 digits starting with 1.
	 */
	public static boolean isMobileNO(String phone) {
		return phone != null && phone.matches("1[0-9]{10}");
	}

	/**
	 * A list, empty or with valid names only.
	 */
	public static boolean checkUserNameList(List<String> userNames) {
		if (userNames == null) {
			return false;
		}
		for (String userName : userNames) {
			if (!checkUserName(userName)) {
				return false;
			}
		}
		return true;
	}

	public static void checkGroupId(String groupId) {
		if (TextUtils.isEmpty(groupId) || groupId.contains(" ") || groupId.contains("/")) {
			throw new IllegalArgumentException("群id不合法");
		}
	}

	/**
	 * Returns the name trimmed; an empty or over-long name throws.
	 */
	public static String checkGroupName(String groupName) {
		String name = groupName == null ? "" : groupName.trim();
		if (name.length() == 0) {
			throw new IllegalArgumentException("群名称不能为空");
		}
		if (name.length() > MAX_NAME_LENGTH) {
			throw new IllegalArgumentException("群名称不能超过" + MAX_NAME_LENGTH + "个字符");
		}
		return name;
	}

	/**
	 * The list without repeated entries, in the order of their first place.
	 */
	public static <T> List<T> listUnique(List<T> list) {
		return new ArrayList<T>(new LinkedHashSet<T>(list));
	}

	public static String getStringWithAppkey(String userName) {
		return userName + "_" + CMChatConfig.appKey;
	}

	/**
	 * A user name or group id made into its JID; a string that already is a JID is returned as is.
	 */
	public static String getJidWithServiceName(String name, boolean isGroup) {
		if (name.contains("@")) {
			return name;
		}
		if (isGroup) {
			return name + "@" + CMChatConfig.ServerConfig.xmppConferenceServiceName;
		}
		return getStringWithAppkey(name) + "@" + CMChatConfig.ServerConfig.xmppServiceName;
	}

	public static String getJidFromUserName(String userName) {
		return getJidWithServiceName(userName, false);
	}

	/**
	 * isGroup: the group id of a room JID. Otherwise the user name of a user's JID, or, for a room
	 * occupant ("group@conference.host/alice Alice"), its resource "alice Alice".
	 */
	public static String getAddressFromString(String jid, boolean isGroup) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = slash == -1 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		if (isGroup) {
			return at == -1 ? bare : bare.substring(0, at);
		}
		if (slash != -1 && bare.startsWith("conference.", at + 1)) {
			return jid.substring(slash + 1);
		}
		return getUserNameFromUserId(bare);
	}

	/**
	 * The user name in a user's JID: its node without the app key.
	 */
	public static String getUserNameFromUserId(String userId) {
		if (userId == null) {
			return null;
		}
		int at = userId.indexOf('@');
		String node = at == -1 ? userId : userId.substring(0, at);
		int slash = node.indexOf('/');
		node = slash == -1 ? node : node.substring(0, slash);
		String suffix = "_" + CMChatConfig.appKey;
		return node.endsWith(suffix) ? node.substring(0, node.length() - suffix.length()) : node;
	}

	/**
	 * The "id nick" of a member string "jid/id nick".
	 */
	public static String getId_NickFromString(String member) {
		int slash = member.indexOf('/');
		return slash == -1 ? getUserNameFromUserId(member) : member.substring(slash + 1);
	}

	/**
	 * True while the stored server config does not belong to the current app key, so it must be
	 * fetched from the adapter first.
	 */
	public static boolean isAppkeyEnvironmentNeedChange() {
		return !CMChatConfig.appKey.equals(SDKSharedPreferences.getString(SDKSharedPreferences.SERVICE_APPKEY, null))
				|| CMChatConfig.ServerConfig.getIM_HOST() == null;
	}

	/**
	 * By the file's signature, "GIF87a" or "GIF89a".
	 */
	public static boolean isGifImage(String filePath) {
		byte[] head = new byte[6];
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			return in.read(head) == 6 && new String(head, "US-ASCII").matches("GIF8[79]a");
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
