/*
 * Drives the SDK's message manager end to end against servers run by StandInServers. setUp
 * registers three accounts with one password and turns read acks off. Each test logs the SDK in as
 * one user through Apps.listenAs and watches the other side through either a raw Smack connection
 * from connect or the Messages recorder of a later SDK login. Sends report through Apps.send or an
 * Apps.Sending, whose result is "ok" or the SDK's error text. Switching the login to the recipient
 * is how messages sent while they were away reach them. tearDown logs the SDK out after every
 * test.
 */
package com.selrilin.sdk;

import static com.selrilin.sdk.Apps.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;
import com.selrilin.sdk.manager.CMChatOption;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.standin.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sending and receiving every kind of message through CMIMHelper.getCmMessageManager(). */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /** A 1x1 GIF. */
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1,
        0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    /**
     * Runs before each test, so every test starts with the same three accounts, all using the
     * password "secret1".
     */
    @Before
    public void setUp() throws Exception {
        Apps.init();
        for (String user : new String[] {"alice", "bob", "carol"}) {
            StandInServers.addAccount(node(user), "secret1", user, null);
        }
        // Reset every time because readAckReachesTheSender sets it to true, and the setting would
        // otherwise carry into later tests.
        CMChatOption.setRequireReadedAck(false);
    }

    @After
    public void tearDown() {
        // Logging out leaves the next test's Apps.listenAs starting from no session.
        CMIMHelper.getCmAccountManager().doLogOut();
    }

    /**
     * A plain Smack client on the loopback IM port that logs in under the account's node name and
     * sends available presence, so the user counts as online and chat packets reach this
     * connection.
     */
    private static XMPPConnection connect(String user) throws Exception {
        XMPPConnection connection = new XMPPConnection("127.0.0.1", StandInServers.IM_PORT);
        connection.connect();
        connection.login(node(user), "secret1");
        connection.sendPacket(new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.available));
        return connection;
    }

    /** alice sends the body to bob, who is offline, and bob then receives it. */
    private static CMMessage deliverToBob(MessageBody body) throws Exception {
        // alice is logged in only to send. bob has no session yet, so the message waits for him.
        Apps.listenAs("alice");
        CMMessage message = new CMMessage(0, "bob", body);
        assertEquals("ok", Apps.send(message));
        // Logging in as bob replaces alice's session and waits for her chat; the cast holds
        // because onReceivedChatMessage records the CMMessage itself.
        return (CMMessage) Apps.listenAs("bob").await("chat: alice");
    }

    private static File file(String name, byte[] content) throws Exception {
        // Uses the exact name inside the temp directory found through a throwaway temp file. The
        // name matters because upload links and the image type check use it, e.g. dot.gif passes
        // and dot.txt does not.
        File file = new File(File.createTempFile("msg", "").getParentFile(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    private static byte[] fetch(String link) throws Exception {
        InputStream in = new URL(link).openStream();
        // A single read of at most 64 bytes; the tests compare the result against GIF or its
        // length, and copyOf trims the buffer to the count actually read.
        byte[] content = new byte[64];
        int read = in.read(content);
        in.close();
        return Arrays.copyOf(content, read);
    }

    @Test
    public void receivedTextIsToldAndAnswered() throws Exception {
        Messages messages = Apps.listenAs("bob");
        XMPPConnection alice = connect("alice");
        // Addresses bob by the full JID form the SDK builds, name plus "_" plus app key at the
        // service, as jidForms checks.
        Message text = new Message("bob_123456ab@im.test", Message.Type.chat);
        text.setBody("hi bob");
        alice.sendPacket(text);
        CMMessage received = (CMMessage) messages.await("chat: alice hi bob");
        assertTrue(received.getGuid() > 0);
        assertTrue(received.getTime() > 0);
        // Waits until the server has seen a receipt for this packet id, showing that the SDK
        // answers a chat it receives.
        Apps.await(new Callable<Boolean>() {
            public Boolean call() {
                return StandInServers.receiptReceived(received.getPacketId());
            }
        });
        alice.disconnect();
    }

    @Test
    public void chatTextGetsTheServersGuid() throws Exception {
        Apps.listenAs("alice");
        XMPPConnection bob = connect("bob");
        PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        CMMessage message = new CMMessage(0, "bob", new TextMessageBody("hello"));
        Apps.Sending sending = new Apps.Sending();
        CMIMHelper.getCmMessageManager().sendMessage(message, sending);
        assertEquals("ok", sending.get());
        // A text send reports one progress value, -1, and no upload steps.
        assertEquals(Arrays.asList(-1), sending.progress);
        Message got = (Message) inbox.nextResultOrThrow(5000);
        assertEquals("hello", got.getBody());
        // The guid the message holds after sending equals the guid on the packet bob received.
        assertEquals(message.getGuid(), got.getGuid());
        bob.disconnect();

        // The space makes "no one" fail the user-name check, so nothing is sent and the error is
        // the name, a comma, then the invalid-name text.
        assertEquals("no one,用户名不合法，请重新输入", Apps.send(new CMMessage(0, "no one", new TextMessageBody("x"))));
        // "nobody" is a valid name without an account, so the failure is the server's
        // "recipient-unavailable".
        assertEquals("recipient-unavailable", Apps.send(new CMMessage(0, "nobody", new TextMessageBody("x"))));
    }

    @Test
    public void severalRecipientsEachGetIt() throws Exception {
        Apps.listenAs("alice");
        XMPPConnection bob = connect("bob");
        XMPPConnection carol = connect("carol");
        PacketCollector bobInbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        PacketCollector carolInbox = carol.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        // The list form sends to every name, and each raw inbox receives its own copy.
        assertEquals("ok", Apps.send(new CMMessage(Arrays.asList("bob", "carol"), new TextMessageBody("to you both"))));
        assertEquals("to you both", ((Message) bobInbox.nextResultOrThrow(5000)).getBody());
        assertEquals("to you both", ((Message) carolInbox.nextResultOrThrow(5000)).getBody());
        bob.disconnect();
        carol.disconnect();
    }

    @Test
    public void pictureIsUploadedAndArrivesWithItsLinks() throws Exception {
        File gif = file("dot.gif", GIF);
        Apps.listenAs("alice");
        CMMessage message = new CMMessage(0, "bob", new ImageMessageBody(gif));
        Apps.Sending sending = new Apps.Sending();
        CMIMHelper.getCmMessageManager().sendMessage(message, sending);
        assertEquals("ok", sending.get());
        assertEquals(-1, message.getContentType());
        // An upload reports progress up to 100, unlike the single -1 of a text send.
        assertTrue(sending.progress.contains(100));
        String link = ((ImageMessageBody) message.getMessageBody()).getOriginalUri();
        // The original link keeps the local file name under an "/original/real/" path.
        assertTrue(link, link.contains("/original/real/dot.gif"));

        CMMessage received = (CMMessage) Apps.listenAs("bob").await("chat: alice");
        ImageMessageBody image = (ImageMessageBody) received.getMessageBody();
        assertEquals(link, image.getOriginalUri());
        assertEquals(GIF.length, image.getFileLength());
        assertEquals(1, image.getWidth());
        // The small link serves the same bytes as GIF; ISO-8859-1 maps each byte to one char, so
        // the comparison is exact byte for byte.
        assertEquals(new String(GIF, "ISO-8859-1"), new String(fetch(image.getSmallUri()), "ISO-8859-1"));

        // A missing file fails before any upload, with the SDK's file-not-found text.
        assertEquals("文件不存在", Apps.send(new CMMessage(0, "bob", new ImageMessageBody(new File(gif.getParent(), "none.png")))));
        // dot.txt holds GIF bytes yet is refused, so the file name's extension, not the content,
        // decides the accepted formats.
        assertEquals("传入图片文件格式错误，目前支持jpg、jpeg、png、bmp、gif格式",
                Apps.send(new CMMessage(0, "bob", new ImageMessageBody(file("dot.txt", GIF)))));
    }

    @Test
    public void audioVideoFileAndVoiceMail() throws Exception {
        // GIF bytes stand in as audio, video and document content; only lengths, durations, names
        // and links are checked, so the format of the bytes is never tested.
        AudioMessageBody audio = (AudioMessageBody) deliverToBob(new AudioMessageBody(file("say.amr", GIF), 7)).getMessageBody();
        assertEquals(7, audio.getDuration());
        assertEquals(GIF.length, audio.getFileLength());
        assertEquals(GIF.length, fetch(audio.getOriginalUri()).length);

        VideoMessageBody video = (VideoMessageBody) deliverToBob(new VideoMessageBody(file("clip.mp4", GIF), 12)).getMessageBody();
        assertEquals(12, video.getDuration());
        // The video's thumbnail link is built under a "/middle/" path with the clip's name.
        assertTrue(video.getThumbnailUrl().contains("/middle/clip.mp4"));

        FileMessageBody document = (FileMessageBody) deliverToBob(new FileMessageBody(file("notes.docx", GIF))).getMessageBody();
        assertEquals("notes.docx", document.getFileName());
        assertEquals(GIF.length, fetch(document.getOriginalUri()).length);

        // voice mail goes out as the "voicemail" business with its upload; receivers show no content type 9
        Apps.listenAs("alice");
        CMMessage voiceMail = new CMMessage(0, "bob", new VoiceMailMessageBody(file("mail.amr", GIF), 3));
        assertEquals("ok", Apps.send(voiceMail));
        // Takes the last routed message because the voice mail was the most recent send, then
        // checks its raw XML for the business type, the duration and the uploaded link.
        List<String> routed = StandInServers.routedMessages();
        String sent = routed.get(routed.size() - 1);
        assertTrue(sent, sent.contains("<bizType>voicemail</bizType>") && sent.contains("<duration>3</duration>")
                && sent.contains(((VoiceMailMessageBody) voiceMail.getMessageBody()).getOriginalUri()));
    }

    @Test
    public void locationArrivesWithItsPlace() throws Exception {
        LocationMessageBody location = (LocationMessageBody) deliverToBob(
                new LocationMessageBody(39.9, 116.4, "Tian'anmen", file("map.png", GIF))).getMessageBody();
        // A delta of 0 demands that the coordinates arrive exactly as sent.
        assertEquals(39.9, location.getLatitude(), 0);
        assertEquals(116.4, location.getLongitude(), 0);
        assertEquals("Tian'anmen", location.getAddress());
    }

    @Test
    public void smsAndRichText() throws Exception {
        Apps.listenAs("alice");
        XMPPConnection bob = connect("bob");
        PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        assertEquals("ok", Apps.send(new CMMessage(0, "bob", new SMSMessageBody("by sms"))));
        Message sms = (Message) inbox.nextResultOrThrow(5000);
        // SMS goes out as a chat packet carrying an "x" extension in the jabber:x:message:biz
        // namespace whose bizType is "sms".
        assertEquals("sms", ((org.jivesoftware.smack.packet.DefaultPacketExtension) sms.getExtension("x", "jabber:x:message:biz")).getValue("bizType"));
        // A body of 1001 characters is refused by an IllegalArgumentException, not by an error
        // string from Apps.send.
        char[] tooLong = new char[1001];
        Arrays.fill(tooLong, 'a');
        try {
            Apps.send(new CMMessage(0, "bob", new SMSMessageBody(new String(tooLong))));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        bob.disconnect();

        RichTextMessageBody rich = (RichTextMessageBody) deliverToBob(
                new RichTextMessageBody("Title", "http://site.test", "Summary", "http://site.test/i.png")).getMessageBody();
        assertEquals("Title", rich.getTitle());
        assertEquals("http://site.test", rich.getWebSite());
        assertEquals("Summary", rich.getSummary());
        assertEquals("http://site.test/i.png", rich.getIconUrl());
    }

    @Test
    public void publicAccountAnswersWithASystemMessage() throws Exception {
        Messages messages = Apps.listenAs("alice");
        // The first answer is a plain system message: sender "news", the sent content, and the
        // title "from news".
        assertEquals("ok", Apps.send(CMMessage.buildBizMessage("news", "QUERY", "weather")));
        SystemMessage plain = (SystemMessage) messages.await("system: QUERY");
        assertEquals("news", plain.getFrom());
        assertEquals("weather", plain.getContent());
        assertEquals("from news", plain.getTitle());

        assertEquals("ok", Apps.send(CMMessage.buildBizMessage("news", "DEVELOPER_CENTER_PUSH",
                "<push><title>Storm</title><content>Stay in</content></push>")));
        // For DEVELOPER_CENTER_PUSH the content is XML, and the system message takes its title and
        // content from the push elements.
        SystemMessage push = (SystemMessage) messages.await("system: DEVELOPER_CENTER_PUSH");
        assertEquals("Storm", push.getTitle());
        assertEquals("Stay in", push.getContent());

        // Both lists are cleared together, since await returns the earliest match and would
        // otherwise find the "Storm" push again.
        messages.events.clear();
        messages.objects.clear();
        assertEquals("ok", Apps.send(CMMessage.buildBizMessage("news", "DEVELOPER_CENTER_PUSH",
                "<push><title>Calm</title></push>")));
        SystemMessage untold = (SystemMessage) messages.await("system: DEVELOPER_CENTER_PUSH");
        assertEquals("Calm", untold.getTitle());
        // A push with no content element yields a null content.
        assertEquals(null, untold.getContent());
    }

    @Test
    public void forwardingReusesTheLinks() throws Exception {
        Apps.listenAs("alice");
        CMMessage original = new CMMessage(0, "carol", new ImageMessageBody(file("fw.png", GIF)));
        assertEquals("ok", Apps.send(original));
        ImageMessageBody uploaded = (ImageMessageBody) original.getMessageBody();
        Apps.Sending forwarding = new Apps.Sending();
        // Forwarding the uploaded body reuses its links: progress is only -1, so no second upload
        // happens.
        CMIMHelper.getCmMessageManager().forwardMessage(0, "bob", uploaded, null, forwarding);
        assertEquals("ok", forwarding.get());
        assertEquals(Arrays.asList(-1), forwarding.progress);
        try {
            // An AtTextMessageBody sent to a group is refused by throwing
            // UnsupportedOperationException.
            CMIMHelper.getCmMessageManager().forwardMessage(1, "g1", new AtTextMessageBody("hi", Arrays.asList("bob")), null, new Apps.Sending());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        ImageMessageBody received = (ImageMessageBody) ((CMMessage) Apps.listenAs("bob").await("chat: alice")).getMessageBody();
        assertEquals(uploaded.getOriginalUri(), received.getOriginalUri());
        assertEquals(uploaded.getSmallUri(), received.getSmallUri());
    }

    @Test
    public void readAckReachesTheSender() throws Exception {
        CMChatOption.setRequireReadedAck(true);
        XMPPConnection aliceRaw = connect("alice");
        PacketCollector aliceInbox = aliceRaw.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        Apps.listenAs("bob");
        assertEquals("ok", Apps.send(new CMMessage(0, "alice", new TextMessageBody("read me"))));
        Message got = (Message) aliceInbox.nextResultOrThrow(5000);
        List<String> routed = StandInServers.routedMessages();
        // With read acks on, the routed packet asks for receipts of type "arrive|read".
        assertTrue(routed.get(routed.size() - 1).contains("<request xmlns=\"urn:xmpp:receipts\" type=\"arrive|read\">"));
        aliceRaw.disconnect();

        Apps.listenAs("alice");
        Apps.Outcome acking = new Apps.Outcome();
        // alice, now on the SDK, acks with the guid she received; bob's later login then waits for
        // an ack from alice carrying that guid.
        CMIMHelper.getCmMessageManager().sendMessage(new AckMessage("bob", got.getGuid()), acking);
        assertEquals("ok", acking.get());
        AckMessage ack = (AckMessage) Apps.listenAs("bob").await("ack: alice " + got.getGuid());
        assertEquals("bob", ack.getTo());
    }

    @Test
    public void offlineMessagesArriveAtLogin() throws Exception {
        Apps.listenAs("alice");
        assertEquals("ok", Apps.send(new CMMessage(0, "bob", new TextMessageBody("one"))));
        // One waiting message reaches bob as an ordinary chat event.
        assertEquals("chat: alice one", Apps.listenAs("bob").event("chat: alice"));

        Apps.listenAs("alice");
        assertEquals("ok", Apps.send(new CMMessage(0, "bob", new TextMessageBody("two"))));
        assertEquals("ok", Apps.send(new CMMessage(0, "bob", new TextMessageBody("three"))));
        // With two messages waiting, login reports a pull of count 2, and its message is the last
        // one sent.
        CMMessage newest = (CMMessage) Apps.listenAs("bob").await("pull: 2");
        assertEquals("three", newest.getMessageBody().getContent());
    }
}
