/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.util;

import java.io.StringReader;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads stanzas from a namespace-aware parser positioned on their start tag, and leaves it on
 * their end tag. Extensions go through the registered providers, others become
 * DefaultPacketExtension.
 */
public class PacketParserUtils {

    public static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        readCommonAttributes(parser, message);
        message.setType(Message.Type.fromString(parser.getAttributeValue(null, "type")));
        String guid = parser.getAttributeValue(null, "guid");
        if (guid != null) {
            message.setGuid(Long.parseLong(guid));
        }
        String timeStamp = parser.getAttributeValue(null, "timestamp");
        if (timeStamp != null) {
            message.setTimeStamp(Long.parseLong(timeStamp));
        }
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("body") && parser.getDepth() == depth + 1) {
                    // Only the body is read into the message; subject and thread elements fall
                    // through to parseExtension and become extensions, while Smack's parseMessage
                    // reads them into the message.
                    message.setBody(readText(parser));
                } else if (name.equals("error")) {
                    message.setError(parseError(parser));
                } else {
                    message.addExtension(parseExtension(parser));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return message;
            }
        }
    }

    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        String type = parser.getAttributeValue(null, "type");
        // An empty or unknown type makes valueOf throw here, while Smack's parsePresence keeps
        // such a presence available; status is the only child read, so show and priority become
        // extensions.
        Presence presence = new Presence(type == null ? Presence.Type.available : Presence.Type.valueOf(type));
        readCommonAttributes(parser, presence);
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("status")) {
                    presence.setStatus(readText(parser));
                } else if (name.equals("error")) {
                    presence.setError(parseError(parser));
                } else {
                    presence.addExtension(parseExtension(parser));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return presence;
            }
        }
    }

    /** An IQ keeps its child element as XML, which the requester reads with its own parser. */
    public static IQ parseIQ(XmlPullParser parser) throws Exception {
        StringBuilder child = new StringBuilder();
        // The child stays raw XML here, while Smack's parseIQ builds the IQ with the IQ provider
        // registered for the child's element name and namespace.
        IQ iq = IQ.create(IQ.Type.fromString(parser.getAttributeValue(null, "type")), null, child);
        readCommonAttributes(parser, iq);
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("error")) {
                    iq.setError(parseError(parser));
                } else {
                    child.append(parseElementXML(parser));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return iq;
            }
        }
    }

    public static XMPPError parseError(XmlPullParser parser) throws Exception {
        // The error element's type and code attributes are not read, unlike Smack's parseError.
        String condition = "undefined-condition";
        String text = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("text")) {
                    text = readText(parser);
                } else {
                    condition = parser.getName();
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return new XMPPError(XMPPError.Condition.fromString(condition), text);
            }
        }
    }

    public static PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        PacketExtensionProvider provider = ProviderManager.getExtensionProvider(name, namespace);
        if (provider != null) {
            return provider.parseExtension(parser);
        }
        return parseDefaultExtension(parser);
    }

    /** The extension as a DefaultPacketExtension: the text of each child by its name. */
    public static PacketExtension parseDefaultExtension(XmlPullParser parser) throws Exception {
        DefaultPacketExtension extension = new DefaultPacketExtension(parser.getName(), parser.getNamespace());
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String child = parser.getName();
                extension.setValue(child, readText(parser));
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return extension;
            }
        }
    }

    /** The text inside the current element, nested elements' text included. */
    public static String readText(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return text.toString();
            }
        }
    }

    /** The current element written back as XML, each element declaring its namespace. */
    public static String parseElementXML(XmlPullParser parser) throws Exception {
        StringBuilder xml = new StringBuilder();
        int depth = parser.getDepth();
        int event = parser.getEventType();
        while (true) {
            if (event == XmlPullParser.START_TAG) {
                xml.append('<').append(parser.getName());
                xml.append(" xmlns=\"").append(StringUtils.escapeForXML(parser.getNamespace())).append('"');
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    xml.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                }
                xml.append('>');
            } else if (event == XmlPullParser.TEXT) {
                xml.append(StringUtils.escapeForXML(parser.getText()));
            } else if (event == XmlPullParser.END_TAG) {
                xml.append("</").append(parser.getName()).append('>');
                if (parser.getDepth() == depth) {
                    return xml.toString();
                }
            }
            event = parser.next();
        }
    }

    /** A namespace-aware parser over the XML, on its start. */
    public static XmlPullParser newParser(CharSequence xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml.toString()));
        return parser;
    }

    private static void readCommonAttributes(XmlPullParser parser, Packet packet) {
        packet.setPacketID(parser.getAttributeValue(null, "id"));
        packet.setTo(parser.getAttributeValue(null, "to"));
        packet.setFrom(parser.getAttributeValue(null, "from"));
    }
}
