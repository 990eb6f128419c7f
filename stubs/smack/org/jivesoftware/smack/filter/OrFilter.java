/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts a packet that any of the filters accepts. */
public class OrFilter implements PacketFilter {
    private final PacketFilter[] filters;

    public OrFilter(PacketFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept(Packet packet) {
        for (PacketFilter filter : filters) {
            if (filter.accept(packet)) {
                return true;
            }
        }
        return false;
    }
}
