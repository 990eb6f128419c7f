/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

public class SmackException extends Exception {

    public SmackException(String message) {
        super(message);
    }

    public SmackException(Throwable cause) {
        super(cause);
    }

    public static class NoResponseException extends SmackException {
        public NoResponseException() {
            super("No response received within reply timeout");
        }
    }

    public static class NotConnectedException extends SmackException {
        public NotConnectedException() {
            super("Client is not, or no longer, connected");
        }
    }

    public static class ConnectionException extends SmackException {
        public ConnectionException(Throwable cause) {
            super(cause);
        }
    }
}
