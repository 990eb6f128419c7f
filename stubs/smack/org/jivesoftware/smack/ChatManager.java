/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import java.util.Map;
import java.util.WeakHashMap;

/** The one chat manager of a connection. */
public class ChatManager {
    private static final Map<XMPPConnection, ChatManager> INSTANCES = new WeakHashMap<XMPPConnection, ChatManager>();

    private final XMPPConnection connection;

    private ChatManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static synchronized ChatManager getInstanceFor(XMPPConnection connection) {
        ChatManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ChatManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /** A chat with userJID; a listener, when given, gets the chat messages the connection receives. */
    public Chat createChat(String userJID, PacketListener listener) {
        if (listener != null) {
            connection.addPacketListener(listener, new org.jivesoftware.smack.filter.MessageTypeFilter(
                    org.jivesoftware.smack.packet.Message.Type.chat));
        }
        return new Chat(connection, userJID);
    }
}
