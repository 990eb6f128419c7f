/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/** A stanza error: its condition and an optional text, which carries the server's error codes. */
public class XMPPError {
    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    public enum Condition {
        bad_request, conflict, feature_not_implemented, forbidden, internal_server_error, item_not_found,
        not_acceptable, not_allowed, not_authorized, recipient_unavailable, service_unavailable,
        undefined_condition;

        @Override
        public String toString() {
            return name().replace('_', '-');
        }

        public static Condition fromString(String name) {
            try {
                return Condition.valueOf(name.replace('-', '_'));
            } catch (RuntimeException e) {
                return undefined_condition;
            }
        }
    }

    private final Condition condition;
    private final String text;

    public XMPPError(Condition condition) {
        this(condition, null);
    }

    public XMPPError(Condition condition, String text) {
        this.condition = condition;
        this.text = text;
    }

    public CharSequence toXML() {
        // The type is always cancel and no code attribute is written, unlike Smack's XMPPError,
        // which writes the type and code it holds.
        StringBuilder buf = new StringBuilder("<error type=\"cancel\"><");
        buf.append(condition).append(" xmlns=\"").append(NAMESPACE).append("\"/>");
        if (text != null) {
            buf.append("<text xmlns=\"").append(NAMESPACE).append("\">")
                    .append(StringUtils.escapeForXML(text)).append("</text>");
        }
        return buf.append("</error>");
    }

    @Override
    public String toString() {
        return text == null ? condition.toString() : condition + " - " + text;
    }
}
