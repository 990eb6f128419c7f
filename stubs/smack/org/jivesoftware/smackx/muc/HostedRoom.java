/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.muc;

/** A room the user belongs to, with the user's mute flag for it. */
public class HostedRoom {
    private final String jid;
    private final String name;
    private final boolean mute;

    HostedRoom(String jid, String name, boolean mute) {
        this.jid = jid;
        this.name = name;
        this.mute = mute;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public boolean isMute() {
        return mute;
    }
}
