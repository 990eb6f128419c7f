/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * Accepts the receipt (element, namespace) that names packetId, and the error the server bounces
 * for that packet, so that a waiting sender learns of both.
 */
public class DeliveryReceiptFilter implements PacketFilter {
    private final String element;
    private final String namespace;
    private final String packetId;

    public DeliveryReceiptFilter(String element, String namespace, String packetId) {
        this.element = element;
        this.namespace = namespace;
        this.packetId = packetId;
    }

    @Override
    public boolean accept(Packet packet) {
        if (packetId == null) {
            return false;
        }
        if (packet.getError() != null) {
            return packetId.equals(packet.getPacketID());
        }
        DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension(element, namespace);
        return receipt != null && packetId.equals(receipt.getId());
    }
}
