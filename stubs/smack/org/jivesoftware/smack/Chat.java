/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

/** A one-to-one conversation with a participant. */
public class Chat {
    private final XMPPConnection connection;
    private final String participant;

    Chat(XMPPConnection connection, String participant) {
        this.connection = connection;
        this.participant = participant;
    }

    public void sendMessage(Message message) throws SmackException.NotConnectedException {
        message.setTo(participant);
        message.setType(Message.Type.chat);
        connection.sendPacket(message);
    }
}
