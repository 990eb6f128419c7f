/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.muc;

/** An owner or member of a room: the user's bare JID and the nick ("id nick") it has there. */
public class Affiliate {
    private final String jid;
    private final String nick;

    Affiliate(String jid, String nick) {
        this.jid = jid;
        this.nick = nick;
    }

    public String getJid() {
        return jid;
    }

    public String getNick() {
        return nick;
    }
}
