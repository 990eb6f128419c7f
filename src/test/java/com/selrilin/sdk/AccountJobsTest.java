/*
 * Drives the account jobs of CMAccountManager under Robolectric against the local servers that
 * Apps.init starts: login and logout, connection events, registration, profile updates and
 * password jobs. setUp registers alice, who has a phone, and bob, who has none. tearDown logs out
 * so that each test starts without a session. Asynchronous answers are read through Apps.Outcome
 * or small recorder listeners, which the tests poll with Apps.await while the main looper idles.
 * The SDK's user-facing messages are compared word for word, so changing any of those strings
 * breaks these tests.
 */
package com.selrilin.sdk;

import static com.selrilin.sdk.Apps.await;
import static com.selrilin.sdk.Apps.login;
import static com.selrilin.sdk.Apps.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMAccountManager;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;
import com.selrilin.standin.StandInServers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs of CMIMHelper.getCmAccountManager(), against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Fetched when the test instance is built, before setUp runs Apps.init, which initialises the
     * manager it gets from getCmAccountManager. Every job and tearDown go through this reference.
     */
    private final CMAccountManager accounts = CMIMHelper.getCmAccountManager();

    @Before
    public void setUp() throws Exception {
        Apps.init();
        // Accounts are keyed by node, the user name plus "_" plus the app key, so alice is stored
        // as alice_123456ab. The record's fields are the password, nickname and phone.
        StandInServers.addAccount(node("alice"), "secret1", "Alice", "13900000001");
        // bob gets a null phone, which makes forgotPassword refuse him further down.
        StandInServers.addAccount(node("bob"), "secret2", "Bob", null);
    }

    @After
    public void tearDown() {
        // doLogOut runs after every test, including tests that already logged out themselves, so
        // it must tolerate having no session.
        accounts.doLogOut();
    }

    @Test
    public void loginConnectsAsTheUserOfTheAppKey() throws Exception {
        // Logging in as "Alice" must reach the account registered for node("alice"), because the
        // JID and the stored user name are asserted in lower case.
        assertEquals("ok", login("Alice", "secret1"));
        assertEquals(EnumLoginStatus.STATE_LOGINED, CMChatGlobalStorage.getInstance().getLoginStatus());
        assertEquals("alice_123456ab@im.test/Smack", SdkUtils.myJid);
        // The app key given to init must already be saved under SERVICE_APPKEY once the login
        // succeeds.
        assertEquals(Apps.APP_KEY, SDKSharedPreferences.getString(SDKSharedPreferences.SERVICE_APPKEY, null));
        assertEquals("alice", accounts.getCurrentAccount().getUserName());
        assertEquals("13900000001", accounts.getCurrentAccount().getPhone());
        assertTrue(StandInServers.isConnected(node("alice")));
    }

    @Test
    public void loginFailures() throws Exception {
        // A wrong password gives the bad-credentials message and leaves the status at STATE_NONE.
        // An empty user name is refused with a different message.
        assertEquals("用户名或密码错误，请重新填写", login("alice", "wrong1"));
        assertEquals(EnumLoginStatus.STATE_NONE, CMChatGlobalStorage.getInstance().getLoginStatus());
        assertEquals("用户名不能为空！", login("", "secret1"));
    }

    @Test
    public void afterAConnectionFailureThePortIsAskedOfTheAdapter() throws Exception {
        login("alice", "secret1");
        accounts.doLogOut();
        // Saving port 1 makes the next login fail to connect. That failure must clear the saved
        // port, which then reads back as the -1 default. The following login must get the port
        // from the adapter host set in Apps.init and save IM_PORT.
        SDKSharedPreferences.putPort(1);
        assertEquals("无法连接到服务器，请检查你的网络或稍后重试", login("alice", "secret1"));
        assertEquals(-1, SDKSharedPreferences.getPort(-1));
        assertEquals("ok", login("alice", "secret1"));
        assertEquals(StandInServers.IM_PORT, SDKSharedPreferences.getPort(-1));
    }

    @Test
    public void logOutEndsTheSessionAndAnotherLoginWorks() throws Exception {
        login("alice", "secret1");
        accounts.doLogOut();
        // The server may see the logout only later, so the test waits until alice is no longer
        // connected before it checks that the connection manager holds no connection.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !StandInServers.isConnected(node("alice"));
            }
        });
        assertNull(XMPPConnectionManager.getInstance().getConnection());
        assertEquals("ok", login("bob", "secret2"));
        assertEquals("bob", accounts.getCurrentAccount().getUserName());
    }

    /** Records the connection events an app is told of. */
    private static final class Events implements CMChatListener.OnConnectionListener {
        /**
         * CopyOnWriteArrayList, so the SDK's callback threads can add events while the test thread
         * calls contains().
         */
        final List<String> seen = new CopyOnWriteArrayList<String>();

        public void onReConnected() {
            seen.add("reconnected");
        }

        public void onDisConnected() {
            seen.add("disconnected");
        }

        public void onAccountConflict() {
            seen.add("conflict");
        }

        public void onAccountDestroyed() {
            seen.add("destroyed");
        }

        /**
         * Polls through Apps.await until the named event has been recorded at least once, and
         * fails after 20 seconds.
         */
        void awaitEvent(final String event) throws Exception {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return seen.contains(event);
                }
            });
        }
    }

    @Test
    public void connectionEvents() throws Exception {
        login("alice", "secret1");
        Events replaced = new Events();
        // Two listeners are added in turn. The first must stay silent, which shows that
        // addConnectionListener keeps only the latest listener.
        accounts.addConnectionListener(replaced);
        Events events = new Events();
        accounts.addConnectionListener(events);
        // Dropping alice's server connections must make the SDK report a disconnect and then
        // reconnect by itself, with the status still STATE_LOGINED afterwards.
        StandInServers.dropConnections(node("alice"));
        events.awaitEvent("disconnected");
        events.awaitEvent("reconnected");
        assertTrue(replaced.seen.isEmpty());
        assertEquals(EnumLoginStatus.STATE_LOGINED, CMChatGlobalStorage.getInstance().getLoginStatus());

        // A second raw client logging in as the same node must be reported to alice's session as
        // an account conflict.
        XMPPConnection second = new XMPPConnection("127.0.0.1", StandInServers.IM_PORT);
        second.connect();
        second.login(node("alice"), "secret1");
        events.awaitEvent("conflict");
        second.disconnect();

        accounts.doLogOut();
        login("bob", "secret2");
        Events bobEvents = new Events();
        accounts.addConnectionListener(bobEvents);
        // Deleting bob's account on the server must be reported as destroyed, and no reconnection
        // may follow it.
        StandInServers.deleteAccount(node("bob"));
        bobEvents.awaitEvent("destroyed");
        assertFalse(bobEvents.seen.contains("reconnected"));
    }

    @Test
    public void resetAttemptsRetriesAtOnce() throws Exception {
        login("alice", "secret1");
        Events events = new Events();
        accounts.addConnectionListener(events);
        // Changing alice's password on the server before dropping her makes every automatic
        // reconnection attempt fail.
        StandInServers.addAccount(node("alice"), "changed1", "Alice", null);
        StandInServers.dropConnections(node("alice"));
        events.awaitEvent("disconnected");
        // the failed attempts now wait a second longer each time
        Thread.sleep(1500);
        StandInServers.addAccount(node("alice"), "secret1", "Alice", null);
        long reset = System.currentTimeMillis();
        // Once the password is restored, resetAttempts must retry at once: the reconnect has to
        // arrive within 1000 ms of the reset, sooner than the back-off built up over 1.5 s of
        // failures would allow.
        CMIMHelper.resetAttempts();
        events.awaitEvent("reconnected");
        assertTrue(System.currentTimeMillis() - reset < 1000);
    }

    @Test
    public void createAccount() throws Exception {
        HashMap<String, String> params = registration("carol", "abc123", "abc123");
        Apps.Outcome created = new Apps.Outcome();
        accounts.createAccount(params, created);
        assertEquals("ok", created.get());
        // Field 1 of the server's account record is the nickname, here "Carol" as built by
        // registration.
        assertEquals("Carol", StandInServers.account(node("carol"))[1]);
        assertEquals("ok", login("carol", "abc123"));

        Apps.Outcome again = new Apps.Outcome();
        // Registering the same parameters again fails with the already-exists message. A
        // confirmation that differs from the password fails with the mismatch message.
        accounts.createAccount(params, again);
        assertEquals("该用户已存在！", again.get());
        Apps.Outcome differ = new Apps.Outcome();
        accounts.createAccount(registration("dave", "abc123", "abc124"), differ);
        assertEquals("两次输入的密码不一致，请重新输入", differ.get());
    }

    /**
     * Builds the keys createAccount reads: userName, nickName, passWord and confirmPassWord. The
     * nickname is the user name with its first letter upper-cased, so carol becomes Carol. The
     * user name must not be empty, or substring throws.
     */
    private static HashMap<String, String> registration(String user, String password, String confirm) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userName", user);
        params.put("nickName", user.substring(0, 1).toUpperCase() + user.substring(1));
        params.put("passWord", password);
        params.put("confirmPassWord", confirm);
        return params;
    }

    @Test
    public void createAccountWithThePhoneCode() throws Exception {
        HashMap<String, String> params = registration("erin", "abc123", "abc123");
        params.put("phone", "13700000005");
        Apps.Outcome asked = new Apps.Outcome();
        // With a phone in the parameters, getConfigurationForm makes the server send a four-digit
        // code by SMS. createAccountWithCode receives only the code, so the manager must keep
        // these parameters between the two calls.
        accounts.getConfigurationForm(params, asked);
        assertEquals("ok", asked.get());
        String code = StandInServers.lastSms("13700000005");
        assertTrue(code.matches("[0-9]{4}"));

        Apps.Outcome wrong = new Apps.Outcome();
        // Picks a code that surely differs from the real one: 0001 when the real code is 0000,
        // otherwise 0000.
        accounts.createAccountWithCode(code.equals("0000") ? "0001" : "0000", wrong);
        assertEquals("验证码不正确，请重新输入！", wrong.get());
        Apps.Outcome created = new Apps.Outcome();
        accounts.createAccountWithCode(code, created);
        assertEquals("ok", created.get());
        // Field 2 of the account record holds the phone bound at registration.
        assertEquals("13700000005", StandInServers.account(node("erin"))[2]);

        HashMap<String, String> taken = registration("frank", "abc123", "abc123");
        taken.put("phone", "13700000005");
        Apps.Outcome refused = new Apps.Outcome();
        // A phone that is already bound is refused at the code request, before any code is sent.
        accounts.getConfigurationForm(taken, refused);
        assertEquals("该手机号已被注册！", refused.get());
    }

    /** Records what contacts tell of themselves. */
    private static final class Contacts extends CMContactListener {
        final List<String> updates = new CopyOnWriteArrayList<String>();

        @Override
        public void onContactInfoUpdated(String user, String newPhone, String newNickName) {
            // Records each update as "user,phone,nick", keeping nulls as the text null.
            updates.add(user + "," + newPhone + "," + newNickName);
        }
    }

    /** Logs in as bob, whose contact alice changed, and waits for what he is told. */
    private String updateReceivedByBob() throws Exception {
        // Logging out and then in as bob delivers the update that alice's change sent him while he
        // was offline. The first recorded update is returned.
        accounts.doLogOut();
        login("bob", "secret2");
        final Contacts contacts = new Contacts();
        // addListeners takes a contact listener and a message listener together, so a fresh
        // Messages goes along with the recorder.
        CMIMHelper.addListeners(contacts, new Messages());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !contacts.updates.isEmpty();
            }
        });
        return contacts.updates.get(0);
    }

    @Test
    public void updatePhoneNumber() throws Exception {
        login("alice", "secret1");
        Apps.Outcome asked = new Apps.Outcome();
        accounts.requestUpdatePhoneNumber("13900000009", asked);
        assertEquals("ok", asked.get());
        Apps.Outcome updated = new Apps.Outcome();
        // The code sent by requestUpdatePhoneNumber is read from the server's SMS log.
        // updatePhoneNumber then changes the phone and tells the listed contacts, here bob.
        accounts.updatePhoneNumber(StandInServers.lastSms("13900000009"), Arrays.asList("bob"), updated);
        assertEquals("ok", updated.get());
        assertEquals("13900000009", StandInServers.account(node("alice"))[2]);
        // Only the phone changed, so bob's update carries a null nickname.
        assertEquals("alice,13900000009,null", updateReceivedByBob());
    }

    @Test
    public void updateNickName() throws Exception {
        login("alice", "secret1");
        Apps.Outcome invalid = new Apps.Outcome();
        // A nickname of a single space is refused as invalid.
        accounts.updateNickName(" ", Arrays.asList("bob"), invalid);
        assertEquals("昵称不合法，请重新输入", invalid.get());
        Apps.Outcome updated = new Apps.Outcome();
        accounts.updateNickName("Ally", Arrays.asList("bob"), updated);
        assertEquals("ok", updated.get());
        assertEquals("Ally", StandInServers.account(node("alice"))[1]);
        // A nickname change reaches bob with a null phone.
        assertEquals("alice,null,Ally", updateReceivedByBob());
    }

    @Test
    public void changePassword() throws Exception {
        // changePassword signals failure by throwing XMPPErrorException, both with no session and
        // with a wrong old password.
        try {
            accounts.changePassword("secret1", "secret9");
            fail("changed without a login");
        } catch (XMPPException.XMPPErrorException expected) {
        }
        login("alice", "secret1");
        try {
            accounts.changePassword("wrong1", "secret9");
            fail("changed with a wrong old password");
        } catch (XMPPException.XMPPErrorException expected) {
        }
        accounts.changePassword("secret1", "secret9");
        accounts.doLogOut();
        // After the change the old password is rejected and the new one logs in.
        assertEquals("用户名或密码错误，请重新填写", login("alice", "secret1"));
        assertEquals("ok", login("alice", "secret9"));
    }

    @Test
    public void forgotPassword() throws Exception {
        // Parallel arrays of users and expected outcomes. alice, who has a phone, succeeds. An
        // unknown name, bob without a phone, and an empty name each fail with their own message.
        String[] users = {"alice", "nobody", "bob", ""};
        String[] expected = {"ok", "用户名未注册", "该账户未绑定手机号，无法使用找回密码功能", "请填写用户名"};
        for (int i = 0; i < users.length; i++) {
            Apps.Outcome outcome = new Apps.Outcome();
            accounts.forgotPassword(users[i], outcome);
            assertEquals(expected[i], outcome.get());
        }
        // The server sends alice's current password by SMS to her bound phone.
        assertEquals("secret1", StandInServers.lastSms("13900000001"));
    }
}
