/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/** An extension with no registered provider: the text of each child element by its name. */
public class DefaultPacketExtension implements PacketExtension {
    private final String elementName;
    private final String namespace;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public DefaultPacketExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public synchronized String getValue(String name) {
        return values.get(name);
    }

    public synchronized void setValue(String name, String value) {
        values.put(name, value);
    }

    @Override
    public synchronized CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(elementName).append(" xmlns=\"").append(namespace).append("\">");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            buf.append('<').append(entry.getKey()).append('>');
            buf.append(StringUtils.escapeForXML(entry.getValue()));
            buf.append("</").append(entry.getKey()).append('>');
        }
        return buf.append("</").append(elementName).append('>');
    }
}
