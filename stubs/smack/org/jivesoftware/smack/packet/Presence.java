/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }

    /**
     * No mode or priority is kept or written, unlike Smack's Presence, which has both.
     */
    private Type type;
    private String status;

    public Presence(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder("<presence");
        appendCommonAttributes(buf);
        if (type != Type.available) {
            appendAttribute(buf, "type", type.name());
        }
        buf.append('>');
        if (status != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        appendErrorAndExtensions(buf);
        return buf.append("</presence>");
    }
}
