/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketIDFilter implements PacketFilter {
    private final String packetID;

    public PacketIDFilter(String packetID) {
        this.packetID = packetID;
    }

    @Override
    public boolean accept(Packet packet) {
        return packetID != null && packetID.equals(packet.getPacketID());
    }
}
