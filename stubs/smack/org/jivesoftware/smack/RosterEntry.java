/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

/** A contact of the roster and the state of the subscriptions between the two users. */
public class RosterEntry {
    private final RosterPacket.ItemType type;

    RosterEntry(RosterPacket.ItemType type) {
        this.type = type;
    }

    public RosterPacket.ItemType getType() {
        return type;
    }
}
