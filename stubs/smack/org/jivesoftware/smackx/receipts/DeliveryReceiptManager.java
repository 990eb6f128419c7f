/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class DeliveryReceiptManager {

    /** Asks the recipient for a receipt of this message. */
    public static void addDeliveryReceiptRequest(Message message) {
        message.addExtension(new DefaultPacketExtension("request", DeliveryReceipt.NAMESPACE));
    }
}
