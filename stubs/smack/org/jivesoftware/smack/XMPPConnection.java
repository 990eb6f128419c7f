/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * An XMPP client connection over plain TCP: stream, SASL PLAIN, resource binding and session, then
 * stanzas written with toXML and read back through PacketParserUtils. Packet collectors see each
 * incoming packet on the reader thread; packet listeners get it on one listener thread, in order.
 */
public class XMPPConnection {
    /** How long a request waits for its answer, in milliseconds. */
    public static final long REPLY_TIMEOUT = 10000;
    private static final String RESOURCE = "Smack";

    private final String host;
    private final int port;
    private Socket socket;
    private Writer writer;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private volatile boolean closing;
    private String connectionID;
    private String serviceName;
    private String user;
    private String username;
    private String password;
    private final BlockingQueue<Object> streamEvents = new LinkedBlockingQueue<Object>();
    private final Map<PacketListener, PacketFilter> packetListeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
    private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
    private final List<AbstractConnectionListener> connectionListeners = new CopyOnWriteArrayList<AbstractConnectionListener>();
    private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Smack Listener Processor");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Roster roster = new Roster(this);

    public XMPPConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Opens the stream; a server that cannot be reached gives ConnectionException. */
    public synchronized void connect() throws SmackException, IOException, XMPPException {
        closing = false;
        streamEvents.clear();
        Socket newSocket = new Socket();
        try {
            // Connects straight to the given host and port and never negotiates STARTTLS, unlike
            // Smack's TCP connection, which can secure the stream with TLS when the server offers
            // it.
            newSocket.connect(new InetSocketAddress(host, port), (int) REPLY_TIMEOUT);
        } catch (IOException e) {
            throw new SmackException.ConnectionException(e);
        }
        socket = newSocket;
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        final XmlPullParser parser;
        try {
            parser = PacketParserUtils.newParser("");
            parser.setInput(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")));
        } catch (Exception e) {
            throw new IOException(e);
        }
        Thread reader = new Thread("Smack Packet Reader") {
            @Override
            public void run() {
                readPackets(parser, newSocket);
            }
        };
        reader.setDaemon(true);
        reader.start();
        openStream();
        nextStreamEvent("features");
        connected = true;
    }

    /** Authenticates with SASL PLAIN, binds the resource and starts the session. */
    public synchronized void login(String username, String password)
            throws XMPPException, SmackException, SaslException, IOException {
        if (!isConnected()) {
            throw new SmackException.NotConnectedException();
        }
        this.username = username;
        this.password = password;
        byte[] plain = ("\0" + username + "\0" + password).getBytes("UTF-8");
        // Always SASL PLAIN, whatever mechanisms the server's features list, whereas Smack chooses
        // the most preferred mechanism that both the client and the server support.
        write("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">"
                + java.util.Base64.getEncoder().encodeToString(plain) + "</auth>");
        if (!"success".equals(nextStreamEvent("success", "failure"))) {
            // Every failure becomes not-authorized here, since the stub reads no condition from
            // the failure element; Smack reports the condition the server sent.
            throw new SaslException("not-authorized");
        }
        openStream();
        nextStreamEvent("features");
        IQ bound = request(IQ.create(IQ.Type.SET, null,
                "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>" + RESOURCE + "</resource></bind>"));
        try {
            XmlPullParser parser = PacketParserUtils.newParser(bound.getChildElementXML());
            while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("jid")) {
                // reads up to the bound JID
            }
            user = parser.nextText();
        } catch (Exception e) {
            throw new IOException("unreadable bind answer", e);
        }
        request(IQ.create(IQ.Type.SET, null, "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>"));
        authenticated = true;
        roster.reload();
    }

    /** Logs in again with the last credentials, for ReconnectionManager. */
    void relogin() throws XMPPException, SmackException, IOException {
        login(username, password);
    }

    void notifyReconnectionSuccessful() {
        for (AbstractConnectionListener listener : connectionListeners) {
            listener.reconnectionSuccessful();
        }
    }

    public String getUser() {
        return user;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Roster getRoster() {
        return roster;
    }

    public void sendPacket(Packet packet) throws SmackException.NotConnectedException {
        if (!isConnected()) {
            throw new SmackException.NotConnectedException();
        }
        try {
            write(packet.toXML());
        } catch (IOException e) {
            throw new SmackException.NotConnectedException();
        }
    }

    /** Sends the IQ and returns its answer; an error answer throws XMPPErrorException. */
    public IQ request(IQ iq) throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        PacketCollector collector = createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        try {
            sendPacket(iq);
        } catch (SmackException.NotConnectedException e) {
            collector.cancel();
            throw e;
        }
        // The wait is fixed at REPLY_TIMEOUT, ten seconds, in this stub; Smack takes its reply
        // timeout from SmackConfiguration and lets each connection change it.
        return (IQ) collector.nextResultOrThrow(REPLY_TIMEOUT);
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        if (listener != null) {
            packetListeners.put(listener, filter == null ? ACCEPT_ALL : filter);
        }
    }

    public void removePacketListener(PacketListener listener) {
        if (listener != null) {
            packetListeners.remove(listener);
        }
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    public void addConnectionListener(AbstractConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(AbstractConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Drops the packet listeners and collectors of the session, so that a new one starts clean. */
    public void reSet() {
        packetListeners.clear();
        collectors.clear();
    }

    /** Ends the session: unavailable presence, the stream's end, then the socket. */
    public void disconnect() {
        closing = true;
        if (connected) {
            try {
                write(new Presence(Presence.Type.unavailable).toXML() + "</stream:stream>");
            } catch (IOException e) {
                // the socket is closed below either way
            }
        }
        closeSocket();
        for (AbstractConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
    }

    private void closeSocket() {
        connected = false;
        authenticated = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void openStream() throws IOException {
        write("<stream:stream to=\"" + StringUtils.escapeForXML(host) + "\" xmlns=\"jabber:client\""
                + " xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
    }

    private void write(CharSequence xml) throws IOException {
        Writer out = writer;
        synchronized (out) {
            out.write(xml.toString());
            out.flush();
        }
    }

    private String nextStreamEvent(String... expected) throws SmackException, XMPPException {
        Object event;
        try {
            event = streamEvents.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            event = null;
        }
        if (event == null) {
            throw new SmackException.NoResponseException();
        }
        if (event instanceof XMPPException) {
            throw (XMPPException) event;
        }
        if (event instanceof Exception) {
            throw new SmackException.ConnectionException((Exception) event);
        }
        for (String name : expected) {
            if (name.equals(event)) {
                return name;
            }
        }
        throw new SmackException("unexpected " + event);
    }

    /** Reads the stream until it ends; a restarted stream nests inside the first one. */
    private void readPackets(XmlPullParser parser, Socket readSocket) {
        try {
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT
                        || (event == XmlPullParser.END_TAG && parser.getName().equals("stream"))) {
                    throw new EOFException("stream closed by the server");
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("stream")) {
                    connectionID = parser.getAttributeValue(null, "id");
                    serviceName = parser.getAttributeValue(null, "from");
                } else if (name.equals("message")) {
                    processPacket(PacketParserUtils.parseMessage(parser));
                } else if (name.equals("presence")) {
                    processPacket(PacketParserUtils.parsePresence(parser));
                } else if (name.equals("iq")) {
                    IQ iq = PacketParserUtils.parseIQ(parser);
                    roster.processPush(iq);
                    processPacket(iq);
                } else if (name.equals("error")) {
                    while (parser.next() != XmlPullParser.START_TAG) {
                        // the first child names the condition
                    }
                    throw new XMPPException.StreamErrorException(parser.getName());
                } else {
                    PacketParserUtils.readText(parser);
                    streamEvents.add(name);
                }
            }
        } catch (Exception e) {
            if (!closing && socket == readSocket) {
                streamEvents.add(e);
                closeSocket();
                for (AbstractConnectionListener listener : connectionListeners) {
                    listener.connectionClosedOnError(e);
                }
            }
        }
    }

    private void processPacket(final Packet packet) {
        for (PacketCollector collector : collectors) {
            collector.processPacket(packet);
        }
        for (final Map.Entry<PacketListener, PacketFilter> entry : packetListeners.entrySet()) {
            if (entry.getValue().accept(packet)) {
                listenerExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            entry.getKey().processPacket(packet);
                        } catch (Exception e) {
                            // An exception from a listener is printed to standard error and the
                            // listener thread goes on; Smack logs it instead.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private static final PacketFilter ACCEPT_ALL = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            return true;
        }
    };
}
