/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.packet;

/** An info/query stanza; subclasses write their child element. */
public abstract class IQ extends Packet {

    public enum Type {
        GET, SET, RESULT, ERROR;

        public static Type fromString(String name) {
            return name == null ? GET : Type.valueOf(name.toUpperCase());
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    public abstract CharSequence getChildElementXML();

    /** An IQ whose child element is the given XML. */
    public static IQ create(Type type, String to, final CharSequence childElementXML) {
        IQ iq = new IQ() {
            @Override
            public CharSequence getChildElementXML() {
                return childElementXML;
            }
        };
        iq.setType(type);
        iq.setTo(to);
        return iq;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder("<iq");
        appendCommonAttributes(buf);
        appendAttribute(buf, "type", type.toString());
        buf.append('>');
        CharSequence child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        if (getError() != null) {
            buf.append(getError().toXML());
        }
        return buf.append("</iq>");
    }
}
