/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A receipt: the server's "received" answer to a sent message (type, guid it stamped, packet id),
 * or a client's "readed" acknowledgement of a guid.
 */
public class DeliveryReceipt implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "received";

    private final String type;
    private final String guid;
    private final String id;

    public DeliveryReceipt(String type, long guid, String id) {
        this(type, guid == 0 ? null : String.valueOf(guid), id);
    }

    private DeliveryReceipt(String type, String guid, String id) {
        this.type = type;
        this.guid = guid;
        this.id = id;
    }

    public String getReceiptType() {
        return type;
    }

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        if (type != null) {
            xml.attribute("type", type);
        }
        if (guid != null) {
            xml.attribute("guid", guid);
        }
        if (id != null) {
            xml.attribute("id", id);
        }
        return xml.rightAngelBracket().closeElement(this);
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue(null, "type"),
                    parser.getAttributeValue(null, "guid"), parser.getAttributeValue(null, "id"));
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
                // skips to the end tag
            }
            return receipt;
        }
    }
}
