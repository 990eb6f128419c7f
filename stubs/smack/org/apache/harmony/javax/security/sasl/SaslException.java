/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {
    public SaslException(String message) {
        super(message);
    }
}
