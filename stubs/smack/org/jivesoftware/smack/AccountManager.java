/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Account registration and changes through jabber:iq:register. A registration that names a phone
 * has the server send a verification code to it; the same call with the code creates the account.
 * Errors come back as XMPPErrorException whose message holds the server's code (1002 ...).
 */
public class AccountManager {
    private static final String NAMESPACE = "jabber:iq:register";

    private final XMPPConnection connection;

    private AccountManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static AccountManager getInstance(XMPPConnection connection) {
        // A new manager on each call in this stub, whereas Smack 4.0 keeps one AccountManager per
        // connection and hands back that same instance; nothing here holds state beyond the
        // connection, so only identity differs.
        return new AccountManager(connection);
    }

    public void createAccount(String username, String password, Map<String, String> attributes)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        StringBuilder query = new StringBuilder();
        field(query, "username", username);
        field(query, "password", password);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            field(query, attribute.getKey(), attribute.getValue());
        }
        send(query);
    }

    public void createAccountWithVerificationCode(String username, String password, String code,
            Map<String, String> attributes) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        attributes.put("code", code);
        createAccount(username, password, attributes);
    }

    public void changeNickName(String nickName) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        send(field(new StringBuilder(), "name", nickName));
    }

    /** Has the server send a verification code to the new phone. */
    public void changePhoneNum(String phone) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        send(field(new StringBuilder(), "phone", phone));
    }

    public void changePhoneNumWithVerificationCode(String phone, String code)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        send(field(field(new StringBuilder(), "phone", phone), "code", code));
    }

    public void changePassword(String oldPassword, String newPassword) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        StringBuilder query = new StringBuilder();
        field(query, "username", connection.getUser() == null ? null : connection.getUser().split("@")[0]);
        field(query, "password", newPassword);
        send(field(query, "oldpassword", oldPassword));
    }

    private static StringBuilder field(StringBuilder query, String name, String value) {
        if (value != null) {
            query.append('<').append(name).append('>').append(StringUtils.escapeForXML(value))
                    .append("</").append(name).append('>');
        }
        return query;
    }

    private void send(StringBuilder fields) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        connection.request(IQ.create(IQ.Type.SET, connection.getServiceName(),
                "<query xmlns=\"" + NAMESPACE + "\">" + fields + "</query>"));
    }
}
