/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.address.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

/** The addresses a message to the service is to be delivered to (to, cc, bcc ...). */
public class MultipleAddresses implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/address";

    private final StringBuilder addresses = new StringBuilder();

    public synchronized void addAddress(String type, String jid, String node, String desc, boolean delivered, String uri) {
        addresses.append("<address type=\"").append(StringUtils.escapeForXML(type)).append('"');
        String[][] attributes = {{"jid", jid}, {"node", node}, {"desc", desc}, {"uri", uri}};
        for (String[] attribute : attributes) {
            if (attribute[1] != null) {
                addresses.append(' ').append(attribute[0]).append("=\"")
                        .append(StringUtils.escapeForXML(attribute[1])).append('"');
            }
        }
        if (delivered) {
            addresses.append(" delivered=\"true\"");
        }
        addresses.append("/>");
    }

    @Override
    public String getElementName() {
        return "addresses";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public synchronized CharSequence toXML() {
        return new XmlStringBuilder(this).rightAngelBracket().append(addresses).closeElement(this);
    }
}
