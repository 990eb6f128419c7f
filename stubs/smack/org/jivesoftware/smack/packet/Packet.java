/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

/** A stanza: id, addresses, an optional error and its extensions; toString gives its XML. */
public abstract class Packet {
    private static final String ID_PREFIX = StringUtils.randomInt(5) + "-";
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private String packetID = ID_PREFIX + ID_COUNTER.incrementAndGet();
    private String to;
    private String from;
    private XMPPError error;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

    public String getPacketID() {
        return packetID;
    }

    /**
     * A null id stays null here, so the id attribute is then left out, while Smack's getPacketID
     * makes a fresh id whenever the id is null.
     */
    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public void addExtension(PacketExtension extension) {
        if (extension != null) {
            extensions.add(extension);
        }
    }

    /** The first extension with this namespace and, unless elementName is null, this element name. */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension ext : extensions) {
            if ((elementName == null || elementName.equals(ext.getElementName()))
                    && namespace != null && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public CharSequence getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        for (PacketExtension ext : extensions) {
            buf.append(ext.toXML());
        }
        return buf;
    }

    protected void appendCommonAttributes(StringBuilder buf) {
        appendAttribute(buf, "id", packetID);
        appendAttribute(buf, "to", to);
        appendAttribute(buf, "from", from);
    }

    protected static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    protected void appendErrorAndExtensions(StringBuilder buf) {
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.append(getExtensionsXML());
    }

    public abstract CharSequence toXML();

    @Override
    public String toString() {
        return toXML().toString();
    }
}
