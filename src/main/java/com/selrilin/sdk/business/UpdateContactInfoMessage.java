/*
 * Listens on an XMPP connection for normal-type messages carrying an Instruction extension and
 * turns contact phone or nickname changes into callbacks on the contact manager's listener.
 * addPresenceListener installs one static listener, which reads the extension's type and content,
 * calls onContactInfoUpdated and then sends a delivery receipt addressed to the XMPP service name.
 * Receipts rely on connectXMPPServer having set that service name and on the manager's current
 * connection.
 */
package com.selrilin.sdk.business;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.extentions.MessageDeliveryReceipt;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 用户更新提醒消息
 */
public class UpdateContactInfoMessage {
    /**
     * Kept so the listener installed before can be removed from the connection passed in.
     */
    private static UpdateContactInfoListener updateContactInfoListener;

    /**
     * Listens only to normal-type messages. A null connection registers nothing, and each call
     * replaces the listener of the call before.
     */
    public static void addPresenceListener(XMPPConnection xmppConnection) {
        if (xmppConnection == null) {
            return;
        }

        // An OrFilter over a single filter matches exactly what that filter matches.
        OrFilter filter = new OrFilter(new MessageTypeFilter(Message.Type.normal));
        if (updateContactInfoListener != null) {
            xmppConnection.removePacketListener(updateContactInfoListener);
        }
        updateContactInfoListener = new UpdateContactInfoListener();
        xmppConnection.addPacketListener(updateContactInfoListener, filter);
    }

    private static class UpdateContactInfoListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            if (packet == null){
                return;
            }
            if (packet instanceof Message) {
                Message msg = (Message) packet;

                // Messages without this element and namespace pair are ignored.
                PacketExtension packetExtension = msg.getExtension("Instruction", "http://jabber.org/protocol/Instruction");
                if (packetExtension != null){
                    handleExtentionInstruction(packetExtension, msg);
                }
            }
        }
        private void handleExtentionInstruction(PacketExtension packetExtension, Message msg){
            // With no contact listener the message is dropped and no receipt is sent.
            if (CMIMHelper.getCmContactManager().getCMContactListener() != null){
                // Assumes the extension was parsed as a DefaultPacketExtension, which gives child
                // values by name.
                DefaultPacketExtension pack = (DefaultPacketExtension) packetExtension;
                String type = pack.getValue("type");
                if (type != null){
                    if (type.equals("ContactnewPhone")){//消息类型：对方修改电话
                        String content = pack.getValue("content");//新电话
                        String userName = SdkUtils.getAddressFromString(msg.getFrom(),false);
                        // A phone change fills the second argument and a nickname change the
                        // third, with the other left null.
                        CMIMHelper.getCmContactManager().getCMContactListener().onContactInfoUpdated(userName, content, null);
                    } else if (type.equals("contactNewNickName")){//消息类型：对方修改昵称
                        String content = pack.getValue("content");//新昵称
                        String userName = SdkUtils.getAddressFromString(msg.getFrom(),false);
                        CMIMHelper.getCmContactManager().getCMContactListener().onContactInfoUpdated(userName, null, content);
                    }
                    // Any non-null type, known or not, is acknowledged.
                    responseDeliverReceipt(msg);
                }
            }
        }
    }

    private static void responseDeliverReceipt(Packet packet) {
        // Without a packet ID the receipt has nothing to reference.
        if (packet.getPacketID() == null) {
            return;
        }
        Message msg = new Message(CMChatConfig.ServerConfig.xmppServiceName);//to
        msg.addExtension(new MessageDeliveryReceipt(packet.getPacketID()));
        try {
            // Goes out on the manager's current connection; a NotConnectedException is only
            // printed, so the receipt is dropped.
            XMPPConnectionManager.getInstance().getConnection().sendPacket(msg);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }
}
