/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/** A message stanza; the server stamps routed messages with a guid and a timestamp attribute. */
public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, headline, error;

        public static Type fromString(String name) {
            try {
                return name == null ? normal : Type.valueOf(name);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }

    private Type type = Type.normal;
    private String body;
    private long guid;
    private long timeStamp;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        this(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.normal : type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder("<message");
        appendCommonAttributes(buf);
        if (type != Type.normal) {
            appendAttribute(buf, "type", type.name());
        }
        if (guid != 0) {
            appendAttribute(buf, "guid", String.valueOf(guid));
        }
        if (timeStamp != 0) {
            appendAttribute(buf, "timestamp", String.valueOf(timeStamp));
        }
        buf.append('>');
        // Only the body is written here, while Smack's Message also keeps and writes a subject, a
        // thread, an xml:lang and bodies in other languages.
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        appendErrorAndExtensions(buf);
        return buf.append("</message>");
    }
}
