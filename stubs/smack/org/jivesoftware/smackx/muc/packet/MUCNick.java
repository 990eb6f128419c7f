/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/** A room's notice that a member (jid) changed the nick ("id nick") shown in the room. */
public class MUCNick implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#changenick";

    private Item item;

    public Item getItem() {
        return item;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns=\"" + NAMESPACE + "\">");
        if (item != null) {
            buf.append("<item jid=\"").append(StringUtils.escapeForXML(item.jid))
                    .append("\" nick=\"").append(StringUtils.escapeForXML(item.nick)).append("\"/>");
        }
        return buf.append("</x>");
    }

    public static class Item {
        private final String jid;
        private final String nick;

        Item(String jid, String nick) {
            this.jid = jid;
            this.nick = nick;
        }

        public String getJid() {
            return jid;
        }

        public String getNick() {
            return nick;
        }
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MUCNick mucNick = new MUCNick();
            int depth = parser.getDepth();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    mucNick.item = new Item(parser.getAttributeValue(null, "jid"), parser.getAttributeValue(null, "nick"));
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    return mucNick;
                }
            }
        }
    }
}
