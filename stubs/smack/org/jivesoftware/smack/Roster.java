/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/** The user's contacts as the server keeps them: loaded at login, then changed by its pushes. */
public class Roster {
    private final XMPPConnection connection;
    private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();

    Roster(XMPPConnection connection) {
        this.connection = connection;
    }

    /** The entry of the user, whatever resource the address names, or null. */
    public RosterEntry getEntry(String user) {
        if (user == null) {
            return null;
        }
        int slash = user.indexOf('/');
        return entries.get((slash == -1 ? user : user.substring(0, slash)).toLowerCase());
    }

    void reload() throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        IQ answer = connection.request(IQ.create(IQ.Type.GET, null, "<query xmlns=\"" + RosterPacket.NAMESPACE + "\"/>"));
        entries.clear();
        readItems(answer);
    }

    /** Applies a roster push from the server and acknowledges it. */
    void processPush(IQ iq) throws Exception {
        if (iq.getType() != IQ.Type.SET || !iq.getChildElementXML().toString().contains(RosterPacket.NAMESPACE)) {
            return;
        }
        readItems(iq);
        IQ result = IQ.create(IQ.Type.RESULT, iq.getFrom(), null);
        result.setPacketID(iq.getPacketID());
        connection.sendPacket(result);
    }

    private void readItems(IQ iq) {
        try {
            XmlPullParser parser = PacketParserUtils.newParser(iq.getChildElementXML());
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    String jid = parser.getAttributeValue(null, "jid").toLowerCase();
                    String subscription = parser.getAttributeValue(null, "subscription");
                    RosterPacket.ItemType type = subscription == null ? RosterPacket.ItemType.none
                            : RosterPacket.ItemType.valueOf(subscription);
                    if (type == RosterPacket.ItemType.remove) {
                        entries.remove(jid);
                    } else {
                        entries.put(jid, new RosterEntry(type));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable roster", e);
        }
    }
}
