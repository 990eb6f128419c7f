/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

/** Told when the connection closes, normally or on error, and when ReconnectionManager restores it. */
public abstract class AbstractConnectionListener {

    public void connectionClosed() {
    }

    public void connectionClosedOnError(Exception e) {
    }

    public void reconnectionSuccessful() {
    }
}
