/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public abstract class XMPPException extends Exception {

    protected XMPPException(String message) {
        super(message);
    }

    /** An error stanza answered by the server; its message is the condition, then the text. */
    public static class XMPPErrorException extends XMPPException {
        private final XMPPError error;

        public XMPPErrorException(XMPPError error) {
            super(error.toString());
            this.error = error;
        }

        public XMPPErrorException(String message, XMPPError error) {
            super(message);
            this.error = error;
        }

        public XMPPError getXMPPError() {
            return error;
        }
    }

    /** The server ended the stream with an error, e.g. "stream:error (conflict)". */
    public static class StreamErrorException extends XMPPException {
        public StreamErrorException(String condition) {
            super("stream:error (" + condition + ")");
        }
    }
}
