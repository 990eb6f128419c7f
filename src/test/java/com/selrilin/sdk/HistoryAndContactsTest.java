/*
 * Checks chat and group history queries, read acknowledgements and contact presence events through
 * HistoryMessageManager and the SDK listeners. setUp registers hana, ivan and jack with one
 * password. Some tests drive ivan through a raw Smack XMPPConnection, so hana's SDK session sees
 * traffic from another client. Callback results land in small recorder objects or one-element
 * arrays and are read once Apps.await sees them set.
 */
package com.selrilin.sdk;

import static com.selrilin.sdk.Apps.listenAs;
import static com.selrilin.sdk.Apps.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.HistoryMessageManager;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.standin.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** History, read acks and contact events, from an app's calls. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndContactsTest {

    @Before
    public void setUp() throws Exception {
        Apps.init();
        for (String user : new String[] {"hana", "ivan", "jack"}) {
            StandInServers.addAccount(node(user), "secret1", user, null);
        }
    }

    @After
    public void tearDown() {
        CMIMHelper.getCmAccountManager().doLogOut();
    }

    private static HistoryMessageManager history() {
        return CMIMHelper.getHistoryMessageManager();
    }

    /** Records a history answer: the messages, "all" or "error code status". */
    private static final class Page implements HistoryMessageManager.HistoryMessageCallback {
        /**
         * Holds a message list, "all" or an error string. Volatile, so the test thread polling in
         * get() sees what the callback thread wrote.
         */
        volatile Object result;

        public void Success(List<CMMessage> messages) {
            result = messages;
        }

        public void Error(int errorCode, int errorResponseCode) {
            result = "error " + errorCode + " " + errorResponseCode;
        }

        public void RequestedAll() {
            result = "all";
        }

        Object get() throws Exception {
            Apps.await(new Callable<Boolean>() {
                public Boolean call() {
                    return result != null;
                }
            });
            return result;
        }
    }

    /**
     * Runs one chat history query and blocks up to 20 seconds for its answer.
     */
    private static Object chat(MessageHistory query) throws Exception {
        Page page = new Page();
        history().getChatMessages(query, page);
        return page.get();
    }

    @SuppressWarnings("unchecked")
    private static List<String> contents(Object page) {
        List<String> contents = new ArrayList<String>();
        for (CMMessage message : (List<CMMessage>) page) {
            // Renders each message as direction:content. The assertions show 0 for hana's sends
            // and 1 for the reply she received, and a file message's content renders as null.
            contents.add(message.getSendOrRecv() + ":" + message.getMessageBody().getContent());
        }
        return contents;
    }

    private static void send(CMMessage message) throws Exception {
        assertEquals("ok", Apps.send(message));
    }

    @Test
    public void chatHistoryHonoursTheQuery() throws Exception {
        // ivan logs in from a separate client, so his reply r1 comes through the server like any
        // other contact's message.
        XMPPConnection ivan = new XMPPConnection("127.0.0.1", StandInServers.IM_PORT);
        ivan.connect();
        ivan.login(node("ivan"), "secret1");
        Message reply = new Message("hana_123456ab@im.test", Message.Type.chat);
        reply.setBody("r1");
        listenAs("hana");
        List<Long> guids = new ArrayList<Long>();
        for (String text : new String[] {"m1", "m2"}) {
            CMMessage message = new CMMessage(0, "ivan", new TextMessageBody(text));
            send(message);
            guids.add(message.getGuid());
        }
        // r1 is sent only after m1 and m2 have succeeded, which makes it third in the history,
        // ahead of the file.
        ivan.sendPacket(reply);
        File notes = new File(File.createTempFile("hist", "").getParentFile(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("notes".getBytes("UTF-8"));
        out.close();
        send(new CMMessage(0, "ivan", new FileMessageBody(notes)));
        ivan.disconnect();

        // A forward query with limit 10 returns all four messages in send order. The file body
        // keeps its file name.
        Object all = chat(new MessageHistory("ivan", false, 10));
        assertEquals(Arrays.asList("0:m1", "0:m2", "1:r1", "0:null"), contents(all));
        FileMessageBody file = (FileMessageBody) ((CMMessage) ((List<?>) all).get(3)).getMessageBody();
        assertEquals("notes.txt", file.getFileName());

        // With limit 2, false gives the oldest two in ascending order, and true gives the newest
        // two, newest first.
        assertEquals(Arrays.asList("0:m1", "0:m2"), contents(chat(new MessageHistory("ivan", false, 2))));
        assertEquals(Arrays.asList("0:null", "1:r1"), contents(chat(new MessageHistory("ivan", true, 2))));
        // Starting from m2's guid without include returns what follows m2: r1 and the file.
        assertEquals(Arrays.asList("1:r1", "0:null"), contents(chat(new MessageHistory("ivan", guids.get(1), 10))));
        MessageHistory including = new MessageHistory("ivan", guids.get(1), 10);
        including.setInclude(true);
        // include adds m2 itself, and an end guid of m2's guid plus one limits the page to m2 and
        // r1, as asserted.
        including.setEndGuid(guids.get(1) + 1);
        assertEquals(Arrays.asList("0:m2", "1:r1"), contents(chat(including)));
        MessageHistory before = new MessageHistory("ivan", guids.get(1), 10);
        // inverse reads backwards from m2, which leaves only m1. From m1 nothing is earlier, and
        // that empty answer comes through RequestedAll.
        before.setInverse(true);
        assertEquals(Arrays.asList("0:m1"), contents(chat(before)));
        MessageHistory none = new MessageHistory("ivan", guids.get(0), 10);
        none.setInverse(true);
        assertEquals("all", chat(none));
        // A limit of 0 is answered through Error with code 3000 and response code -1.
        assertEquals("error 3000 -1", chat(new MessageHistory("ivan", false, 0)));
        try {
            // A user name containing a space throws IllegalArgumentException from getChatMessages
            // itself, because Page.get cannot throw it.
            chat(new MessageHistory("no one", false, 10));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void groupHistoryHoldsMessagesAndNotices() throws Exception {
        listenAs("hana");
        String team = CMIMHelper.getCmGroupManager().createGroup("Team", "", "Hana",
                Arrays.asList(new CMMember("ivan", "Ivan"))).getGroupId();
        send(new CMMessage(1, team, new TextMessageBody("hello team")));
        CMIMHelper.getCmGroupManager().changeGroupName(team, "Crew");
        Page page = new Page();
        history().getGroupChatMessages(new MessageHistory(team, false, 10), page);
        List<?> messages = (List<?>) page.get();
        // The group history interleaves notices and messages in order: the creation notice, the
        // text, then the rename notice.
        assertEquals(3, messages.size());
        assertTrue(((CMMessage) messages.get(0)).getGroupInfo() instanceof CreateGroupMessage);
        assertEquals("hello team", ((CMMessage) messages.get(1)).getMessageBody().getContent());
        assertEquals("Crew", ((SetNameMessage) ((CMMessage) messages.get(2)).getGroupInfo()).getGroupName());
    }

    private static HashMap<String, Long> acks(String from) throws Exception {
        final Object[] result = {null};
        // A null from asks for every user's acks. The answer maps each user to their highest acked
        // guid. An error is stored as a string so the wait still ends.
        history().getAckMessages(from, new HistoryMessageManager.AckMessageCallback() {
            public void Success(HashMap<String, Long> hashMap) {
                result[0] = hashMap;
            }

            public void Error(int errorCode, int errorResponseCode) {
                result[0] = "error " + errorCode;
            }
        });
        Apps.await(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        @SuppressWarnings("unchecked")
        HashMap<String, Long> acks = (HashMap<String, Long>) result[0];
        return acks;
    }

    private static void ack(String to, long guid) throws Exception {
        Apps.Outcome outcome = new Apps.Outcome();
        // An AckMessage goes through sendMessage with an OnCMListener, here Apps.Outcome, instead
        // of a CMCallBack.
        CMIMHelper.getCmMessageManager().sendMessage(new AckMessage(to, guid), outcome);
        assertEquals("ok", outcome.get());
    }

    @Test
    public void readAcksGiveTheHighestGuidPerUser() throws Exception {
        listenAs("ivan");
        // Acks 5, 9 and 7 are sent out of order. The server keeps the highest, 9, not the last
        // one, 7.
        ack("hana", 5);
        ack("hana", 9);
        ack("hana", 7);
        listenAs("jack");
        ack("hana", 4);
        listenAs("hana");
        assertEquals(Long.valueOf(9), acks("ivan").get("ivan"));
        // Asking for ivan alone returns a single entry, even though jack has acked too.
        assertEquals(1, acks("ivan").size());
        HashMap<String, Long> all = acks(null);
        assertEquals(Long.valueOf(9), all.get("ivan"));
        assertEquals(Long.valueOf(4), all.get("jack"));
    }

    /** Records the contact events. */
    private static final class Contacts extends CMContactListener {
        /**
         * CopyOnWriteArrayList, so presence callbacks can add while the test thread counts and
         * finally compares the list.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        public void onContactInvited(String user, String reason) {
            events.add("invited " + user + " " + reason);
        }

        public void onContactAgreed(String user) {
            events.add("agreed " + user);
        }

        public void onContactAdded(String user) {
            events.add("added " + user);
        }

        public void onContactRefused(String user) {
            events.add("refused " + user);
        }

        public void onContactDeleted(String user) {
            events.add("deleted " + user);
        }

        /**
         * Waits for a total count rather than a single event, because one presence can produce two
         * events.
         */
        void awaitCount(final int count) throws Exception {
            Apps.await(new Callable<Boolean>() {
                public Boolean call() {
                    return events.size() >= count;
                }
            });
        }
    }

    private static Presence presence(Presence.Type type, String status) {
        Presence presence = new Presence(type);
        presence.setTo("hana_123456ab@im.test");
        // Presences go to hana's bare JID, and a null status is set as given.
        presence.setStatus(status);
        return presence;
    }

    @Test
    public void contactEventsReachTheContactListener() throws Exception {
        assertEquals("ok", Apps.login("hana", "secret1"));
        Contacts contacts = new Contacts();
        CMIMHelper.addListeners(contacts, new Messages());
        XMPPConnection ivan = new XMPPConnection("127.0.0.1", StandInServers.IM_PORT);
        ivan.connect();
        ivan.login(node("ivan"), "secret1");
        // A subscribe with the status "hello" arrives as an invitation carrying that text as the
        // reason.
        ivan.sendPacket(presence(Presence.Type.subscribe, "hello"));
        contacts.awaitCount(1);
        // A subscribed presence yields two events, agreed then added, which is why the wait goes
        // from 1 to 3.
        ivan.sendPacket(presence(Presence.Type.subscribed, null));
        contacts.awaitCount(3);
        // An unsubscribed with the status [REFUSE] counts as a refusal. Without that status it
        // counts as a deletion, and an unsubscribe is a deletion too.
        ivan.sendPacket(presence(Presence.Type.unsubscribed, "[REFUSE]"));
        contacts.awaitCount(4);
        ivan.sendPacket(presence(Presence.Type.unsubscribed, null));
        contacts.awaitCount(5);
        ivan.sendPacket(presence(Presence.Type.unsubscribe, null));
        contacts.awaitCount(6);
        ivan.disconnect();
        // The whole list is compared, so the order of events and the absence of any extra event
        // both matter.
        assertEquals(Arrays.asList("invited ivan hello", "agreed ivan", "added ivan", "refused ivan", "deleted ivan",
                "deleted ivan"), contacts.events);
    }
}
