/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.PacketExtension;

/** Builds an extension's XML: opened with its element and namespace, closed with closeElement. */
public class XmlStringBuilder implements CharSequence {
    private final StringBuilder sb = new StringBuilder();

    public XmlStringBuilder(PacketExtension extension) {
        sb.append('<').append(extension.getElementName())
                .append(" xmlns=\"").append(extension.getNamespace()).append('"');
    }

    public XmlStringBuilder attribute(String name, String value) {
        sb.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        return this;
    }

    public XmlStringBuilder rightAngelBracket() {
        sb.append('>');
        return this;
    }

    public XmlStringBuilder append(CharSequence text) {
        sb.append(text);
        return this;
    }

    public XmlStringBuilder closeElement(PacketExtension extension) {
        sb.append("</").append(extension.getElementName()).append('>');
        return this;
    }

    @Override
    public int length() {
        return sb.length();
    }

    @Override
    public char charAt(int index) {
        return sb.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return sb.subSequence(start, end);
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
