/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public abstract class XMPPException extends Exception {

    protected XMPPException(String message) {
        super(message);
    }

    /** An error stanza answered by the server; its message is the condition, then the text. */
    public static class XMPPErrorException extends XMPPException {

        public XMPPErrorException(XMPPError error) {
            super(error.toString());
        }

        public XMPPErrorException(String message, XMPPError error) {
            super(message);
        }
    }

    /** The server ended the stream with an error, e.g. "stream:error (conflict)". */
    public static class StreamErrorException extends XMPPException {
        public StreamErrorException(String condition) {
            super("stream:error (" + condition + ")");
        }
    }
}
