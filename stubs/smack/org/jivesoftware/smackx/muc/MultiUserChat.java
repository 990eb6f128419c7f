/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.muc;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.extentions.muc.CreateGroupForm;
import com.selrilin.sdk.extentions.muc.MUCAction;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.xmlpull.v1.XmlPullParser;

/**
 * A group (room on the conference service), driven by the SDK's MUCAction and CreateGroupForm
 * IQs: "owner" creates, configures and renames, "admin" changes members, nicks, mute and owner,
 * "destroy" ends the group. Each call waits for the server's answer and throws its error.
 */
public class MultiUserChat {
    private static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";

    private final XMPPConnection connection;
    private final String room;

    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
    }

    /** The rooms of the conference service that the user belongs to, with its mute flags. */
    public static List<HostedRoom> getHostedRooms(XMPPConnection connection, String serviceName)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        IQ answer = connection.request(IQ.create(IQ.Type.GET, serviceName, "<query xmlns=\"" + DISCO_ITEMS + "\"/>"));
        List<HostedRoom> rooms = new ArrayList<HostedRoom>();
        try {
            XmlPullParser parser = PacketParserUtils.newParser(answer.getChildElementXML());
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    rooms.add(new HostedRoom(parser.getAttributeValue(null, "jid"), parser.getAttributeValue(null, "name"),
                            "true".equals(parser.getAttributeValue(null, "mute"))));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable room list", e);
        }
        return rooms;
    }

    public static RoomInfo getRoomInfo(XMPPConnection connection, String room)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        IQ answer = connection.request(IQ.create(IQ.Type.GET, room, "<query xmlns=\"" + DISCO_INFO + "\"/>"));
        String name = null;
        String subject = null;
        String description = null;
        try {
            XmlPullParser parser = PacketParserUtils.newParser(answer.getChildElementXML());
            String field = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("identity")) {
                    name = parser.getAttributeValue(null, "name");
                } else if (parser.getName().equals("field")) {
                    field = parser.getAttributeValue(null, "var");
                } else if (parser.getName().equals("value")) {
                    if ("muc#roominfo_subject".equals(field)) {
                        subject = parser.nextText();
                    } else if ("muc#roominfo_description".equals(field)) {
                        description = parser.nextText();
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable room info", e);
        }
        // Only the name, subject and description are read, while Smack's RoomInfo also takes the
        // room's features, such as members-only, moderated and password-protected, and its
        // occupant count.
        return new RoomInfo(name, subject, description);
    }

    public List<Affiliate> getOwners() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return getAffiliates("owner");
    }

    public List<Affiliate> getMembers() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return getAffiliates("member");
    }

    private List<Affiliate> getAffiliates(String affiliation) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction query = new MUCAction("admin");
        query.addItem(new MUCAction.Item(affiliation, null));
        IQ answer = send(query, IQ.Type.GET);
        List<Affiliate> affiliates = new ArrayList<Affiliate>();
        try {
            XmlPullParser parser = PacketParserUtils.newParser(answer.getChildElementXML());
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    // Each item keeps only its jid and nick, while Smack's Affiliate also carries
                    // the item's affiliation and role.
                    affiliates.add(new Affiliate(parser.getAttributeValue(null, "jid"), parser.getAttributeValue(null, "nick")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable affiliates", e);
        }
        return affiliates;
    }

    public void sendMessage(Message message) throws SmackException.NotConnectedException {
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendPacket(message);
    }

    public void changeGroupName(String groupName) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction action = new MUCAction("owner");
        CreateGroupForm form = new CreateGroupForm();
        form.setGroupNmae(groupName);
        action.addExtension(form);
        send(action, IQ.Type.SET);
    }

    public void changeNick(String jid, String nick) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction.Item item = new MUCAction.Item(null, null);
        item.setJid(jid);
        item.setNick(nick);
        sendItem("admin", item);
    }

    public void slientGroup(String jid, boolean mute) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction.Item item = new MUCAction.Item(mute ? "1" : "0");
        item.setJid(jid);
        sendItem("admin", item);
    }

    /** Members and owner are given as "jid/id nick". */
    public void createGroup(String groupName, String owner, List<String> members, boolean isMute)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        MUCAction action = new MUCAction("owner");
        action.addItem(new MUCAction.Item(isMute ? "1" : "0"));
        CreateGroupForm form = new CreateGroupForm();
        form.setGroupNmae(groupName);
        form.setOwner(owner);
        form.addMember(members);
        action.addExtension(form);
        send(action, IQ.Type.SET);
    }

    /** Members that need approval are invited; the others join at once. */
    public void createGroup(String groupName, String owner, List<CMMember> members)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        List<String> joining = new ArrayList<String>();
        List<String> invited = new ArrayList<String>();
        for (CMMember member : members) {
            (member.isNeedApprovalRequired() ? invited : joining).add(memberString(member));
        }
        MUCAction action = new MUCAction("owner");
        CreateGroupForm form = new CreateGroupForm();
        form.setGroupNmae(groupName);
        form.setOwner(owner);
        form.addMember(joining);
        if (!invited.isEmpty()) {
            form.addMemberApprovalRequired(invited);
        }
        action.addExtension(form);
        send(action, IQ.Type.SET);
    }

    public void kickMember(String jid) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction.Item item = new MUCAction.Item("none", null);
        item.setJid(jid);
        sendItem("admin", item);
    }

    public void setMembership(List<String> members, boolean isMute) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // The caller hands each member string "jid/id nick" with its nick already escaped, so it
        // goes into the item as it is.
        StringBuilder query = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/muc#admin\">");
        for (String member : members) {
            query.append("<item affiliation=\"member\" silent=\"").append(isMute ? "1" : "0")
                    .append("\" jid=\"").append(member).append("\"/>");
        }
        connection.request(IQ.create(IQ.Type.SET, room, query.append("</query>")));
    }

    public void setMembership(List<CMMember> members) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction action = new MUCAction("admin");
        for (CMMember member : members) {
            MUCAction.Item item = new MUCAction.Item("member", null, member.isNeedApprovalRequired());
            item.setJid(memberString(member));
            action.addItem(item);
        }
        send(action, IQ.Type.SET);
    }

    /** Answers the invitation that inviterJid sent: joining the group, or declining. */
    public void dealGroupInvitation(String inviterJid, boolean accept) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction.Item item = new MUCAction.Item(accept ? "member" : "none", null, true);
        item.setActor(inviterJid);
        sendItem("admin", item);
    }

    public void destroyGroup() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        send(new MUCAction("destroy"), IQ.Type.SET);
    }

    public void transferGroup(String newOwnerId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction.Item item = new MUCAction.Item("owner", null);
        item.setJid(SdkUtils.getJidWithServiceName(newOwnerId, false));
        sendItem("admin", item);
    }

    /** Enters the room under nick, which creates it when it does not exist yet. */
    public void create(String nick) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(room + "/" + nick);
        presence.addExtension(new DefaultPacketExtension("x", "http://jabber.org/protocol/muc"));
        final String occupant = presence.getTo();
        PacketCollector collector = connection.createPacketCollector(new AndFilter(new PacketTypeFilter(Presence.class),
                new PacketFilter() {
                    public boolean accept(Packet packet) {
                        return occupant.equals(packet.getFrom());
                    }
                }));
        connection.sendPacket(presence);
        // Any presence from room/nick ends the call here, while Smack's create also looks for
        // status code 201 in its muc#user extension and, without it, leaves the room and throws
        // because the room already existed.
        collector.nextResultOrThrow(XMPPConnection.REPLY_TIMEOUT);
    }

    public Form getConfigurationForm() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        IQ answer = send(new MUCAction("owner"), IQ.Type.GET);
        Form form = new Form("form");
        try {
            // Only each field's var, type and values are read, while Smack's getConfigurationForm
            // builds the Form from the whole data form in the answer, labels, options and
            // instructions included.
            XmlPullParser parser = PacketParserUtils.newParser(answer.getChildElementXML());
            FormField field = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("field")) {
                    field = new FormField(parser.getAttributeValue(null, "var"));
                    field.setType(parser.getAttributeValue(null, "type"));
                    form.addField(field);
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("value") && field != null) {
                    field.addValue(parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable configuration form", e);
        }
        return form;
    }

    public void sendConfigurationForm(Form form) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction action = new MUCAction("owner");
        // The form goes out as it is, while Smack's sendConfigurationForm sends
        // form.getDataFormToSend(), the submit form it builds from the filled fields.
        action.addExtension(form);
        send(action, IQ.Type.SET);
    }

    public void destroy(String reason, String alternateJID) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        StringBuilder destroy = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/muc#owner\"><destroy");
        if (alternateJID != null) {
            destroy.append(" jid=\"").append(StringUtils.escapeForXML(alternateJID)).append('"');
        }
        destroy.append('>');
        if (reason != null) {
            destroy.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
        }
        // No joined flag, nick or occupant list is cleared after the answer, since this stub keeps
        // none, while Smack's destroy clears them.
        connection.request(IQ.create(IQ.Type.SET, room, destroy.append("</destroy></query>")));
    }

    private String memberString(CMMember member) {
        return SdkUtils.getJidWithServiceName(member.getMemberId(), false) + "/"
                + member.getMemberId() + " " + member.getMemberNick();
    }

    private void sendItem(String actionType, MUCAction.Item item) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAction action = new MUCAction(actionType);
        action.addItem(item);
        send(action, IQ.Type.SET);
    }

    private IQ send(MUCAction action, IQ.Type type) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        action.setTo(room);
        action.setType(type);
        return connection.request(action);
    }
}
