/*
 * Stand-in for the IM (XMPP) server the SDK talks to, for its tests and example: plain TCP, no TLS,
 * SASL PLAIN, resource binding and session, accounts kept per app key, registration with SMS codes,
 * routing with guid, timestamp and receipts, offline storage, bcc fan-out, public accounts,
 * rosters and groups (Groups).
 */
package com.selrilin.standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

final class ImServer {
    static final String DOMAIN = "im.test";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String REGISTER = "jabber:iq:register";
    private static final String ROSTER = "jabber:iq:roster";

    /** An account: node is "<user name>_<app key>". */
    static final class Account {
        String password;
        String name;
        String phone;
        /** Contact bare JID to subscription (none, to, from, both). */
        final Map<String, String> roster = new ConcurrentHashMap<String, String>();
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    /** Codes sent for a registration or a phone change, by account node: {phone, code}. */
    private final Map<String, String[]> pendingCodes = new ConcurrentHashMap<String, String[]>();
    /** Every SMS "sent", as {phone, text}. */
    final List<String[]> smsOutbox = new CopyOnWriteArrayList<String[]>();
    /** Every routed chat and groupchat message, stamped, for the history service. */
    final List<Xml> history = new CopyOnWriteArrayList<Xml>();
    /** Every read receipt routed, for the history service. */
    final List<Xml> readReceipts = new CopyOnWriteArrayList<Xml>();
    /** The packet ids that clients told the server they received. */
    final List<String> clientReceipts = new CopyOnWriteArrayList<String>();
    final Map<String, List<Xml>> offline = new ConcurrentHashMap<String, List<Xml>>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final AtomicLong guids = new AtomicLong(1000);
    private final Random random = new Random();
    final Groups groups = new Groups(this);

    void start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("im-server") {
            @Override
            public void run() {
                while (true) {
                    try {
                        new Session(server.accept()).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static String bare(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    static String node(String jid) {
        int at = jid.indexOf('@');
        return at == -1 ? "" : jid.substring(0, at);
    }

    static String domain(String jid) {
        String bare = bare(jid);
        return bare.substring(bare.indexOf('@') + 1);
    }

    static String appKeyOf(String node) {
        return node.substring(node.lastIndexOf('_') + 1);
    }

    void sms(String phone, String text) {
        smsOutbox.add(new String[] {phone, text});
        System.out.println("[sms to " + phone + "] " + text);
    }

    /** The text of the newest SMS sent to phone, or null. */
    String lastSms(String phone) {
        String text = null;
        for (String[] sms : smsOutbox) {
            if (sms[0].equals(phone)) {
                text = sms[1];
            }
        }
        return text;
    }

    Account accountWithPhone(String phone) {
        for (Account account : accounts.values()) {
            if (phone.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    /** Removes the account; its sessions end with stream error not-authorized. */
    void deleteAccount(String node) {
        accounts.remove(node);
        for (Session session : sessionsOf(node)) {
            session.endWithError("not-authorized");
        }
    }

    /** Closes the account's connections without a word, as a failing network would. */
    void dropSessions(String node) {
        for (Session session : sessionsOf(node)) {
            session.close();
        }
    }

    List<Session> sessionsOf(String node) {
        List<Session> found = new ArrayList<Session>();
        for (Session session : sessions.values()) {
            if (node.equals(node(session.jid))) {
                found.add(session);
            }
        }
        return found;
    }

    static Xml error(Xml stanza, String condition, String text) {
        Xml answer = new Xml(stanza.name, null).attr("type", "error").attr("id", stanza.attr("id"))
                .attr("from", stanza.attr("to")).attr("to", stanza.attr("from"));
        Xml error = new Xml("error", null).attr("type", "cancel").add(new Xml(condition, STANZAS));
        if (text != null) {
            Xml textElement = new Xml("text", STANZAS);
            textElement.text.append(text);
            error.add(textElement);
        }
        return answer.add(error);
    }

    static Xml result(Xml iq, Xml child) {
        Xml answer = new Xml("iq", null).attr("type", "result").attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", iq.attr("from"));
        return child == null ? answer : answer.add(child);
    }

    /** Sends the stanza to every session of the bare JID; false when none is online. */
    boolean deliverOnline(String bareJid, Xml stanza) {
        boolean delivered = false;
        for (Session session : sessions.values()) {
            if (bareJid.equalsIgnoreCase(bare(session.jid)) && session.available) {
                session.send(stanza);
                delivered = true;
            }
        }
        return delivered;
    }

    /** Delivers to the user now, or keeps it until the user is next online. */
    void deliver(String bareJid, Xml stanza) {
        if (!deliverOnline(bareJid, stanza)) {
            String node = node(bareJid);
            List<Xml> kept = offline.get(node);
            if (kept == null) {
                kept = new CopyOnWriteArrayList<Xml>();
                offline.put(node, kept);
            }
            kept.add(stanza);
        }
    }

    /** Stamps a routed message with a new guid and the time, and keeps it for the history. */
    long stamp(Xml message) {
        return stamp(message, guids.incrementAndGet());
    }

    /** Stamps one copy of a message with the message's guid. */
    long stamp(Xml message, long guid) {
        message.attr("guid", guid).attr("timestamp", System.currentTimeMillis());
        history.add(message);
        return guid;
    }

    void receipt(Session sender, String packetId, long guid) {
        if (sender.receipts && packetId != null) {
            sender.send(new Xml("message", null).attr("to", sender.jid).attr("from", DOMAIN)
                    .add(new Xml("received", "urn:xmpp:receipts").attr("type", "received").attr("id", packetId).attr("guid", guid)));
        }
    }

    void pushRoster(String owner, String contact, String subscription) {
        Account account = accounts.get(node(owner));
        if (account == null) {
            return;
        }
        if ("remove".equals(subscription)) {
            account.roster.remove(contact);
        } else {
            account.roster.put(contact, subscription);
        }
        Xml push = new Xml("iq", null).attr("type", "set").attr("id", "push" + guids.incrementAndGet())
                .add(new Xml("query", ROSTER).add(new Xml("item", null).attr("jid", contact).attr("subscription", subscription)));
        for (Session session : sessionsOf(node(owner))) {
            session.send(push);
        }
    }

    /** One client connection. */
    final class Session extends Thread {
        private final Socket socket;
        private Writer writer;
        volatile String jid;
        private String node;
        private boolean authenticated;
        volatile boolean available;
        volatile boolean receipts;

        Session(Socket socket) {
            super("im-session");
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        if (reader.getLocalName().equals("stream")) {
                            openStream();
                        } else {
                            handle(Xml.read(reader));
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        break;
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                close();
            }
        }

        synchronized void send(Object xml) {
            try {
                writer.write(xml.toString());
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        void endWithError(String condition) {
            send("<stream:error><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
            close();
        }

        void close() {
            if (jid != null) {
                sessions.remove(jid, this);
            }
            available = false;
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }

        private void openStream() {
            String features = authenticated
                    ? "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>"
                    : "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms>"
                    + "<register xmlns=\"http://jabber.org/features/iq-register\"/>";
            send("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" from=\""
                    + DOMAIN + "\" id=\"" + Long.toHexString(random.nextLong()) + "\" version=\"1.0\">"
                    + "<stream:features>" + features + "</stream:features>");
        }

        private void handle(Xml stanza) {
            if (stanza.name.equals("auth")) {
                authenticate(stanza);
            } else if (stanza.name.equals("iq")) {
                stanza.attr("from", jid);
                handleIq(stanza);
            } else if (stanza.name.equals("message") && jid != null) {
                stanza.attr("from", jid);
                handleMessage(stanza);
            } else if (stanza.name.equals("presence") && jid != null) {
                stanza.attr("from", jid);
                handlePresence(stanza);
            }
        }

        private void authenticate(Xml auth) {
            String[] parts = new String(Base64.getDecoder().decode(auth.text.toString().trim()), StandardCharsets.UTF_8).split("\0", -1);
            Account account = parts.length == 3 ? accounts.get(parts[1].toLowerCase()) : null;
            if (account != null && account.password.equals(parts[2])) {
                node = parts[1].toLowerCase();
                authenticated = true;
                send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
            } else {
                send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
            }
        }

        private void handleIq(Xml iq) {
            Xml query = iq.children.isEmpty() ? null : iq.children.get(0);
            String namespace = query == null ? "" : query.namespace;
            String to = iq.attr("to");
            if (to != null && to.endsWith("conference." + DOMAIN) && authenticated) {
                send(groups.handleIq(this, iq, query));
            } else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(namespace) && authenticated) {
                String full = node + "@" + DOMAIN + "/" + query.childText("resource");
                Session previous = sessions.put(full, this);
                if (previous != null && previous != this) {
                    previous.endWithError("conflict");
                }
                jid = full;
                send(result(iq, new Xml("bind", namespace).add("jid", full)));
            } else if ("urn:ietf:params:xml:ns:xmpp-session".equals(namespace)) {
                send(result(iq, null));
            } else if (REGISTER.equals(namespace)) {
                send(register(iq, query));
            } else if (ROSTER.equals(namespace) && jid != null && "get".equals(iq.attr("type"))) {
                Xml items = new Xml("query", ROSTER);
                for (Map.Entry<String, String> entry : accounts.get(node).roster.entrySet()) {
                    items.add(new Xml("item", null).attr("jid", entry.getKey()).attr("subscription", entry.getValue()));
                }
                send(result(iq, items));
            } else if ("urn:cmcc:xmpp:receipts".equals(namespace) && jid != null) {
                receipts = true;
                send(result(iq, null));
            } else if (!"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"))) {
                send(error(iq, "feature-not-implemented", null));
            }
        }

        /**
         * jabber:iq:register: a registration (it names its app key, appid) creates an account, with a
         * phone by the code sent to it; anything else changes the logged-in account.
         */
        private Xml register(Xml iq, Xml query) {
            String name = query.childText("name");
            String phone = query.childText("phone");
            String code = query.childText("code");
            if (authenticated && query.childText("appid") == null) {
                Account account = accounts.get(node);
                if ("get".equals(iq.attr("type"))) {
                    return result(iq, new Xml("query", REGISTER).add(new Xml("registered", null))
                            .add("username", node).add("name", account.name).add("phone", account.phone));
                }
                if (query.childText("oldpassword") != null) {
                    if (!account.password.equals(query.childText("oldpassword"))) {
                        return error(iq, "not-authorized", "old password does not match");
                    }
                    account.password = query.childText("password");
                } else if (phone != null) {
                    Xml refused = changePhone(iq, account, phone, code);
                    if (refused != null) {
                        return refused;
                    }
                } else if (name != null) {
                    account.name = name;
                }
                return result(iq, null);
            }
            String username = query.childText("username");
            String appKey = query.childText("appid");
            if (username == null || !username.matches("[a-z0-9_]+") || appKey == null) {
                return error(iq, "bad-request", "1003 invalid user name");
            }
            String newNode = username + "_" + appKey;
            if (accounts.containsKey(newNode)) {
                return error(iq, "conflict", "1005 user exists");
            }
            if (phone != null && code == null) {
                if (accountWithPhone(phone) != null) {
                    return error(iq, "conflict", "1004 phone taken");
                }
                sendCode(newNode, phone);
                return result(iq, null);
            }
            if (phone != null) {
                String[] pending = pendingCodes.get(newNode);
                if (pending == null || !pending[0].equals(phone) || !pending[1].equals(code)) {
                    return error(iq, "not-acceptable", "1002 wrong code");
                }
                pendingCodes.remove(newNode);
            }
            Account account = new Account();
            account.password = query.childText("password");
            account.name = name;
            account.phone = phone;
            accounts.put(newNode, account);
            return result(iq, null);
        }

        private Xml changePhone(Xml iq, Account account, String phone, String code) {
            if (accountWithPhone(phone) != null) {
                return error(iq, "conflict", "1004 phone taken");
            }
            if (code == null) {
                sendCode(node, phone);
                return null;
            }
            String[] pending = pendingCodes.get(node);
            if (pending == null || !pending[0].equals(phone) || !pending[1].equals(code)) {
                return error(iq, "not-acceptable", "1002 wrong code");
            }
            pendingCodes.remove(node);
            account.phone = phone;
            return null;
        }

        private void sendCode(String forNode, String phone) {
            String code = String.format("%04d", random.nextInt(10000));
            pendingCodes.put(forNode, new String[] {phone, code});
            sms(phone, code);
        }

        private void handleMessage(Xml message) {
            String to = message.attr("to");
            Xml acknowledged = message.child("received", "urn:cmcc:xmpp:receipts");
            if (acknowledged != null) {
                clientReceipts.add(acknowledged.attr("id"));
                return;
            }
            if (to == null) {
                return;
            }
            String toDomain = domain(to);
            if (toDomain.equals("conference." + DOMAIN)) {
                groups.handleMessage(this, message);
            } else if (toDomain.equals("pubacct." + DOMAIN)) {
                answerAsPublicAccount(message);
            } else if (to.equals(DOMAIN)) {
                Xml addresses = message.child("addresses", "http://jabber.org/protocol/address");
                if (addresses != null) {
                    message.children.remove(addresses);
                    long guid = guids.incrementAndGet();
                    for (Xml address : addresses.children) {
                        Xml copy = copy(message).attr("to", address.attr("jid"));
                        stamp(copy, guid);
                        deliver(bare(address.attr("jid")), copy);
                    }
                    receipt(this, message.attr("id"), guid);
                }
            } else if (!accounts.containsKey(node(to).toLowerCase())) {
                send(error(message, "recipient-unavailable", null));
            } else {
                Xml read = message.child("received", "urn:xmpp:receipts");
                if (read != null) {
                    readReceipts.add(message);
                    deliver(bare(to), message);
                    return;
                }
                long guid = stamp(message);
                deliver(bare(to), message);
                receipt(this, message.attr("id"), guid);
            }
        }

            /** The public account answers with a system message built from the one it got. */
        private void answerAsPublicAccount(Xml message) {
            long guid = stamp(message);
            receipt(this, message.attr("id"), guid);
            Xml biz = message.child("x", "http://jabber.org/protocol/pubacct");
            Xml msg = biz == null ? null : biz.child("msg");
            if (msg == null) {
                return;
            }
            String account = node(message.attr("to"));
            String body = "<msg><msgbiztype>" + Xml.escape(msg.childText("msgbiztype")) + "</msgbiztype><msgid>" + guid
                    + "</msgid><msg_digest>" + Xml.escape("from " + account) + "</msg_digest><msg_content>"
                    + Xml.escape(msg.childText("msg_content")) + "</msg_content></msg>";
            Xml answer = new Xml("message", null).attr("type", "chat").attr("id", "pa" + guid)
                    .attr("from", bare(message.attr("to"))).attr("to", jid).add("body", body);
            stamp(answer);
            send(answer);
        }

        private void handlePresence(Xml presence) {
            String type = presence.attr("type");
            String to = presence.attr("to");
            if (to == null || to.contains("conference.")) {
                available = type == null;
                if (available) {
                    deliverOffline();
                }
                return;
            }
            String me = bare(jid);
            String other = bare(to);
            Account mine = accounts.get(node);
            String mineToOther = mine.roster.get(other);
            if ("subscribed".equals(type)) {
                pushRoster(me, other, "both");
                pushRoster(other, me, "both");
            } else if ("unsubscribed".equals(type) || "unsubscribe".equals(type)) {
                Account theirs = accounts.get(node(other).toLowerCase());
                if (theirs == null || theirs.roster.get(me) == null) {
                    return;
                }
                pushRoster(me, other, "none");
                pushRoster(other, me, "none");
            } else if ("subscribe".equals(type) && mineToOther == null) {
                pushRoster(me, other, "none");
            }
            deliverOnline(other, presence);
        }

        private void deliverOffline() {
            List<Xml> kept = offline.remove(node);
            if (kept == null) {
                return;
            }
            // Read acks go out as they are; the pull count covers the messages.
            List<Xml> messages = new ArrayList<Xml>();
            for (Xml stanza : kept) {
                if (stanza.child("received", "urn:xmpp:receipts") != null) {
                    send(stanza);
                } else {
                    messages.add(stanza);
                }
            }
            if (messages.isEmpty()) {
                return;
            }
            Xml newest = messages.get(messages.size() - 1);
            if (messages.size() > 1) {
                newest = copy(newest).add(new Xml("x", "cmcc:offline:pushpull:count").add("count", messages.size()));
            }
            send(newest);
        }
    }

    /** A shallow copy: the same children, its own attributes. */
    static Xml copy(Xml element) {
        Xml copy = new Xml(element.name, element.namespace);
        copy.attributes.putAll(element.attributes);
        copy.children.addAll(element.children);
        copy.text.append(element.text);
        return copy;
    }
}
