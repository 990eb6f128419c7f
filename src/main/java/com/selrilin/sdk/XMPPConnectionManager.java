package com.selrilin.sdk;

import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.extentions.ExtraMessageData;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * 连接管理类: holds the one connection to the IM server.
 */
public class XMPPConnectionManager {

	private static final MyLogger sLogger = MyLogger.getLogger("XMPPConnectionManager");

	private static XMPPConnectionManager mInstance = null;

	private XMPPConnection connection = null;

	/**
	 * Whether available presence was sent in this session; a closed connection clears it.
	 */
	private volatile boolean onlineAvailable = false;

	private XMPPConnectionManager() {
	}

	public static XMPPConnectionManager getInstance() {
		if (mInstance == null) {
			synchronized (XMPPConnectionManager.class) {
				if (mInstance == null) {
					mInstance = new XMPPConnectionManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Creates the connection to host:port, not yet connected, registers the SDK's extension
	 * providers and hands the connection to the ReconnectionManager.
	 */
	public synchronized void init(String host, int port) {
		ProviderManager.addExtensionProvider("x", "jabber:x:createroom", new CreateGroupMessage.CreateGroupProvider());
		ProviderManager.addExtensionProvider("x", "jabber:x:message:extraData", new ExtraMessageData.Provider());
		ProviderManager.addExtensionProvider("x", "set-natural-name", new GroupChatSetName.Provider());
		ProviderManager.addExtensionProvider("x", "cmcc:offline:pushpull:count", new OffinePushPull.Provider());
		connection = new XMPPConnection(host, port);
		onlineAvailable = false;
		ReconnectionManager.register(connection);
		sLogger.d("init connection " + host + ":" + port);
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Closes the connection and drops it, so the next login creates one from the current host and
	 * port.
	 */
	public synchronized void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		onlineAvailable = false;
	}

	/**
	 * Sends available presence once per session, which also has the server deliver the messages
	 * kept while the user was offline.
	 */
	public void sendOnlinePacket() {
		if (onlineAvailable || connection == null || !connection.isAuthenticated()) {
			return;
		}
		try {
			connection.sendPacket(new Presence(Presence.Type.available));
			onlineAvailable = true;
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	public void sendOnlinePacketAfterReconected() {
		onlineAvailable = false;
		sendOnlinePacket();
	}

	public void setOnlineAvailable(boolean onlineAvailable) {
		this.onlineAvailable = onlineAvailable;
	}
}
