/*
 * Stand-in for the group (conference) service of the IM server, for the SDK's tests and example:
 * driven by the IQs of the Smack stand-in's MultiUserChat (the SDK's MUCAction and CreateGroupForm),
 * it tells members each change as the notices the SDK parses.
 */
package com.selrilin.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Groups {
    private static final String MUC = "http://jabber.org/protocol/muc#";
    private static final String SERVICE = "conference." + ImServer.DOMAIN;

    /** A group: its owner and members, bare JID to "id nick", and who muted it. */
    private static final class Room {
        String name;
        String owner;
        final Map<String, String> members = new LinkedHashMap<String, String>();
        final Map<String, Boolean> mute = new ConcurrentHashMap<String, Boolean>();
        /** Invited users who have not answered yet: bare JID to {"id nick", inviter's bare JID}. */
        final Map<String, String[]> invitees = new ConcurrentHashMap<String, String[]>();

        List<String> everyone() {
            List<String> all = new ArrayList<String>();
            all.add(owner);
            all.addAll(members.keySet());
            return all;
        }

        boolean has(String jid) {
            return jid.equals(owner) || members.containsKey(jid);
        }
    }

    private final ImServer im;
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    /** "id nick" of each owner, kept apart so that transfers keep nicks. */
    private final Map<String, String> ownerNicks = new ConcurrentHashMap<String, String>();

    Groups(ImServer im) {
        this.im = im;
    }

    synchronized Xml handleIq(ImServer.Session from, Xml iq, Xml query) {
        String sender = ImServer.bare(from.jid);
        String to = ImServer.bare(iq.attr("to"));
        String namespace = query == null ? "" : query.namespace;
        if (to.equals(SERVICE)) {
            Xml items = new Xml("query", "http://jabber.org/protocol/disco#items");
            for (Map.Entry<String, Room> room : rooms.entrySet()) {
                if (room.getValue().has(sender)) {
                    items.add(new Xml("item", null).attr("jid", room.getKey()).attr("name", room.getValue().name)
                            .attr("mute", Boolean.TRUE.equals(room.getValue().mute.get(sender))));
                }
            }
            return ImServer.result(iq, items);
        }
        Room room = rooms.get(to);
        if (namespace.equals(MUC + "owner") && "set".equals(iq.attr("type"))) {
            return room == null ? create(iq, sender, to, query) : rename(iq, sender, to, room, query);
        }
        if (room == null) {
            return ImServer.error(iq, "item-not-found", null);
        }
        if (namespace.equals("http://jabber.org/protocol/disco#info")) {
            return ImServer.result(iq, new Xml("query", namespace)
                    .add(new Xml("identity", null).attr("category", "conference").attr("type", "text").attr("name", room.name)));
        }
        if (namespace.equals(MUC + "admin") && "get".equals(iq.attr("type"))) {
            Xml items = new Xml("query", namespace);
            boolean owners = "owner".equals(query.children.get(0).attr("affiliation"));
            for (String jid : owners ? Collections.singletonList(room.owner) : room.members.keySet()) {
                items.add(new Xml("item", null).attr("jid", jid).attr("nick", owners ? ownerNicks.get(to) : room.members.get(jid)));
            }
            return ImServer.result(iq, items);
        }
        if (namespace.equals(MUC + "admin")) {
            return admin(iq, sender, to, room, query);
        }
        if (namespace.equals(MUC + "destroy") && sender.equals(room.owner)) {
            broadcast(to, room, occupant(to, room, sender), new Xml("x", "jabber:x:roomdestroyed"), room.everyone());
            rooms.remove(to);
            return ImServer.result(iq, null);
        }
        return ImServer.error(iq, sender.equals(room.owner) ? "feature-not-implemented" : "forbidden", null);
    }

    private Xml create(Xml iq, String sender, String to, Xml query) {
        Room room = new Room();
        room.owner = sender;
        Xml form = query.child("x", "jabber:x:data");
        List<String> joining = new ArrayList<String>();
        List<String> invited = new ArrayList<String>();
        for (Xml field : form.children) {
            String var = field.attr("var");
            for (Xml value : field.children) {
                String text = value.text.toString();
                if ("muc#roomconfig_roomname".equals(var)) {
                    room.name = text;
                } else if ("muc#roomconfig_roomowners".equals(var)) {
                    ownerNicks.put(to, text.substring(text.indexOf('/') + 1));
                } else if ("muc#roomconfig_roommembers".equals(var)) {
                    joining.add(text);
                } else if ("muc#roomconfig_roominvitees".equals(var)) {
                    invited.add(text);
                }
            }
        }
        for (Xml item : query.children) {
            if (item.attr("silent") != null) {
                room.mute.put(sender, "1".equals(item.attr("silent")));
            }
        }
        Xml occupants = new Xml("occupants", null);
        for (String member : joining) {
            room.members.put(bareOf(member), nickOf(member));
            occupants.add(new Xml("item", null).attr("nickname", nickOf(member)));
        }
        rooms.put(to, room);
        Xml created = new Xml("x", "jabber:x:createroom").add("groupId", ImServer.node(to)).add("groupName", room.name).add(occupants);
        broadcast(to, room, occupant(to, room, sender), created, new ArrayList<String>(room.members.keySet()));
        for (String invitee : invited) {
            invite(to, room, sender, invitee);
        }
        return ImServer.result(iq, null);
    }

    private Xml rename(Xml iq, String sender, String to, Room room, Xml query) {
        if (!room.has(sender)) {
            return ImServer.error(iq, "forbidden", null);
        }
        for (Xml field : query.child("x", "jabber:x:data").children) {
            if ("muc#roomconfig_roomname".equals(field.attr("var"))) {
                room.name = field.children.get(0).text.toString();
            }
        }
        broadcast(to, room, occupant(to, room, sender), new Xml("x", "set-natural-name").add("groupName", room.name), room.everyone());
        return ImServer.result(iq, null);
    }

    private Xml admin(Xml iq, String sender, String to, Room room, Xml query) {
        Xml first = query.children.get(0);
        String affiliation = first.attr("affiliation");
        String from = occupant(to, room, sender);
        if (first.child("actor") != null) {
            String[] invitation = room.invitees.remove(sender);
            if (invitation == null) {
                return ImServer.error(iq, "item-not-found", null);
            }
            String answer = "member".equals(affiliation) ? "accept" : "decline";
            if ("member".equals(affiliation)) {
                room.members.put(sender, invitation[0]);
            }
            notifyOne(to, invitation[1], from, new Xml("x", MUC + "user").add(new Xml(answer, null).attr("nick", invitation[0])));
            return ImServer.result(iq, null);
        }
        if (!room.has(sender)) {
            return ImServer.error(iq, "forbidden", null);
        }
        String jid = first.attr("jid") == null ? null : bareOf(first.attr("jid"));
        if (first.attr("silent") != null && affiliation == null) {
            room.mute.put(jid, "1".equals(first.attr("silent")));
        } else if (affiliation == null && first.attr("nick") != null) {
            String nick = ImServer.node(jid).replaceAll("_[^_]*$", "") + " " + first.attr("nick");
            if (jid.equals(room.owner)) {
                ownerNicks.put(to, nick);
            } else {
                room.members.put(jid, nick);
            }
            broadcast(to, room, from, new Xml("x", MUC + "changenick").add(new Xml("item", null).attr("jid", jid).attr("nick", nick)), room.everyone());
        } else if ("none".equals(affiliation)) {
            if (!jid.equals(sender) && !sender.equals(room.owner)) {
                return ImServer.error(iq, "forbidden", null);
            }
            List<String> told = room.everyone();
            String nick = room.members.remove(jid);
            Xml item = new Xml("item", null).attr("affiliation", "none").attr("jid", jid).attr("nick", nick)
                    .add(new Xml("actor", null).attr("jid", sender).attr("nick", from.substring(from.indexOf('/') + 1)));
            broadcast(to, room, from, new Xml("x", MUC + "user").add(item), told);
        } else if ("owner".equals(affiliation)) {
            if (!sender.equals(room.owner) || !room.members.containsKey(jid)) {
                return ImServer.error(iq, "forbidden", null);
            }
            String newOwnerNick = room.members.remove(jid);
            room.members.put(room.owner, ownerNicks.get(to));
            room.owner = jid;
            ownerNicks.put(to, newOwnerNick);
            broadcast(to, room, from, new Xml("x", MUC + "user").add(new Xml("item", null).attr("affiliation", "owner")
                    .attr("jid", jid).attr("nick", newOwnerNick)), room.everyone());
        } else if ("member".equals(affiliation)) {
            Xml added = new Xml("x", MUC + "user");
            for (Xml item : query.children) {
                String member = item.attr("jid");
                if ("true".equals(item.attr("invitee"))) {
                    invite(to, room, sender, member);
                } else if (!room.has(bareOf(member))) {
                    room.members.put(bareOf(member), nickOf(member));
                    room.mute.put(bareOf(member), "1".equals(item.attr("silent")));
                    added.add(new Xml("item", null).attr("affiliation", "member").attr("jid", member));
                }
            }
            if (!added.children.isEmpty()) {
                broadcast(to, room, from, added, room.everyone());
            }
        }
        return ImServer.result(iq, null);
    }

    private void invite(String to, Room room, String inviter, String invitee) {
        room.invitees.put(bareOf(invitee), new String[] {nickOf(invitee), inviter});
        notifyOne(to, bareOf(invitee), occupant(to, room, inviter),
                new Xml("x", MUC + "user").add(new Xml("invite", null).attr("nick", occupant(to, room, inviter).substring(to.length() + 1))));
    }

    /** A groupchat message from a member goes to every member, the sender included, stamped. */
    synchronized void handleMessage(ImServer.Session from, Xml message) {
        String sender = ImServer.bare(from.jid);
        String to = ImServer.bare(message.attr("to"));
        Room room = rooms.get(to);
        if (room == null || !room.has(sender)) {
            from.send(ImServer.error(message, "forbidden", null));
            return;
        }
        message.attr("from", occupant(to, room, sender));
        im.stamp(message);
        for (String member : room.everyone()) {
            im.deliver(member, ImServer.copy(message).attr("to", member));
        }
    }

    private void broadcast(String to, Room room, String from, Xml notice, List<String> members) {
        Xml message = new Xml("message", null).attr("type", "groupchat").attr("from", from).add(notice);
        im.stamp(message);
        for (String member : members) {
            im.deliver(member, ImServer.copy(message).attr("to", member));
        }
    }

    private void notifyOne(String to, String member, String from, Xml notice) {
        im.deliver(member, new Xml("message", null).attr("type", "normal").attr("from", from).attr("to", member).add(notice));
    }

    /** The room JID with the member's "id nick" as resource. */
    private String occupant(String to, Room room, String member) {
        String nick = member.equals(room.owner) ? ownerNicks.get(to) : room.members.get(member);
        return to + "/" + (nick == null ? ImServer.node(member) : nick);
    }

    private static String bareOf(String member) {
        return ImServer.bare(member).toLowerCase();
    }

    private static String nickOf(String member) {
        return member.substring(member.indexOf('/') + 1);
    }
}
