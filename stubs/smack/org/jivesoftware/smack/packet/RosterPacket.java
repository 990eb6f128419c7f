/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

public class RosterPacket {
    public static final String NAMESPACE = "jabber:iq:roster";

    /** The subscription state of a roster item. */
    public enum ItemType {
        none, to, from, both, remove
    }
}
