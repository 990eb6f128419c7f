/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

public interface PacketExtension {
    String getElementName();

    String getNamespace();

    CharSequence toXML();
}
