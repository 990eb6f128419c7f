/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/** Queues the incoming packets that its filter accepts until it is read or cancelled. */
public class PacketCollector {
    private final XMPPConnection connection;
    private final PacketFilter filter;
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();

    PacketCollector(XMPPConnection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    void processPacket(Packet packet) {
        if (filter == null || filter.accept(packet)) {
            queue.add(packet);
        }
    }

    public void cancel() {
        connection.removePacketCollector(this);
    }

    /**
     * Waits up to timeout milliseconds for the next packet and cancels the collector. No packet
     * throws NoResponseException; an error IQ or an error message throws XMPPErrorException.
     */
    public Packet nextResultOrThrow(long timeout) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException {
        Packet result;
        try {
            result = queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            result = null;
        } finally {
            cancel();
        }
        if (result == null) {
            throw new SmackException.NoResponseException();
        }
        if (result.getError() != null && (!(result instanceof IQ) || ((IQ) result).getType() == IQ.Type.ERROR)) {
            throw new XMPPException.XMPPErrorException(result.getError());
        }
        return result;
    }
}
