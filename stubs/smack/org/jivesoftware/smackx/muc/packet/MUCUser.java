/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.muc.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/** A room's notice to its members: changed member items, or an invitation, decline or accept. */
public class MUCUser implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    private final List<Item> items = new ArrayList<Item>();
    private Notice invite;
    private Notice decline;
    private Notice accept;

    public Item getItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public List<Item> getItems() {
        return items;
    }

    public Notice getInvite() {
        return invite;
    }

    public Notice getDecline() {
        return decline;
    }

    public Notice getAccept() {
        return accept;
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
        for (Item item : items) {
            buf.append("<item");
            attribute(buf, "affiliation", item.affiliation);
            attribute(buf, "jid", item.jid);
            attribute(buf, "nick", item.nick);
            buf.append('>');
            if (item.actor != null || item.actorNick != null) {
                buf.append("<actor");
                attribute(buf, "jid", item.actor);
                attribute(buf, "nick", item.actorNick);
                buf.append("/>");
            }
            buf.append("</item>");
        }
        String[] names = {"invite", "decline", "accept"};
        Notice[] notices = {invite, decline, accept};
        for (int i = 0; i < names.length; i++) {
            if (notices[i] != null) {
                buf.append('<').append(names[i]);
                attribute(buf, "nick", notices[i].nick);
                buf.append("/>");
            }
        }
        return buf.append("</x>");
    }

    private static void attribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"")
                    .append(org.jivesoftware.smack.util.StringUtils.escapeForXML(value)).append('"');
        }
    }

    public static class Item {
        private String affiliation;
        private String jid;
        private String nick;
        private String actor;
        private String actorNick;

        public String getAffiliation() {
            return affiliation;
        }

        public String getJid() {
            return jid;
        }

        public String getNick() {
            return nick;
        }

        public String getActor() {
            return actor;
        }

        public String getActorNick() {
            return actorNick;
        }
    }

    /** An invite, decline or accept, naming the user ("id nick") it comes from. */
    public static class Notice {
        private final String nick;

        Notice(String nick) {
            this.nick = nick;
        }

        public String getNick() {
            return nick;
        }
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MUCUser user = new MUCUser();
            int depth = parser.getDepth();
            Item item = null;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String nick = parser.getAttributeValue(null, "nick");
                    if (name.equals("item")) {
                        item = new Item();
                        item.affiliation = parser.getAttributeValue(null, "affiliation");
                        item.jid = parser.getAttributeValue(null, "jid");
                        item.nick = nick;
                        user.items.add(item);
                    } else if (name.equals("actor") && item != null) {
                        item.actor = parser.getAttributeValue(null, "jid");
                        item.actorNick = nick;
                    } else if (name.equals("invite")) {
                        user.invite = new Notice(nick);
                    } else if (name.equals("decline")) {
                        user.decline = new Notice(nick);
                    } else if (name.equals("accept")) {
                        user.accept = new Notice(nick);
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    return user;
                }
            }
        }
    }
}
