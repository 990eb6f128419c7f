/*
 * Checks the SDK's wire forms against Smack and Android parcels. Outgoing messages carrying SDK
 * extensions are turned into XML and parsed back through the registered providers. History-style
 * XML strings are parsed by MessageParserUtils into CMMessage objects, including file bodies and
 * group notices. CMMessage objects are then round-tripped through a Parcel. Every test depends on
 * setUp having set the app key, the providers and the local JID, because the parsers use them to
 * split IDs and to tell sent messages from received ones.
 */
package com.selrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.groupinfo.KickMemberMessage;
import com.selrilin.sdk.entity.groupinfo.OwnerChangedMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.extentions.ExtraMessageData;
import com.selrilin.sdk.extentions.FileMessageExtention;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Stanzas as the SDK writes them and as it reads them back, and its parcels. */
@RunWith(RobolectricTestRunner.class)
public class WireFormsTest {

    @Before
    public void setUp() {
        // The app key given here is the "_123456ab" suffix that the parsers below strip from JID
        // nodes, so "bob_123456ab" is read back as the user id "bob".
        CMIMHelper.getCmAccountManager().init(RuntimeEnvironment.getApplication(), "123456ab");
        // registers the SDK's providers, as a login does
        XMPPConnectionManager.getInstance().init("127.0.0.1", 5222);
        // The local JID decides direction: a history message from alice counts as sent (0), and
        // one from bob counts as received (1).
        SdkUtils.myJid = "alice_123456ab@im.test/Smack";
    }

    @Test
    public void extensionsWrittenAreReadBackThroughTheProviders() throws Exception {
        Message message = new Message("bob_123456ab@im.test", Message.Type.chat);
        // The body contains <, > and &, so the round trip only passes if toString escapes them and
        // the parser unescapes them.
        message.setBody("see <this> & that");
        // The extra data also holds XML-special characters, which checks the ExtraMessageData
        // provider's escaping on its own.
        message.addExtension(new ExtraMessageData("k=v&<x>"));
        FileMessageExtention file = new FileMessageExtention("a.png", 1);
        file.setOriginal_link("http://h/original/a.png");
        file.setWidth(640);
        message.addExtension(file);
        message.addExtension(new OffinePushPull(3));

        // The whole stanza, with all three extensions, goes through its string form, the same text
        // that would go over the socket.
        XmlPullParser parser = PacketParserUtils.newParser(message.toString());
        // Moves the parser onto the message start tag, where parseMessage expects to begin;
        // without this step it would still be at the document start.
        parser.next();
        Message back = PacketParserUtils.parseMessage(parser);

        assertEquals("see <this> & that", back.getBody());
        // The packet id is generated when the Message is built, so this checks that it is written
        // out and read back unchanged.
        assertEquals(message.getPacketID(), back.getPacketID());
        assertEquals("k=v&<x>", ((ExtraMessageData) back.getExtension("x", "jabber:x:message:extraData")).getExtraData());
        assertEquals(3, ((OffinePushPull) back.getExtension("x", "cmcc:offline:pushpull:count")).getCount());
        // The file extension comes back as a generic DefaultPacketExtension, so its values are
        // plain strings: width 640 is read as "640".
        DefaultPacketExtension fileBack = (DefaultPacketExtension) back.getExtension("x", FileMessageExtention.NAMESPACE);
        assertEquals("640", fileBack.getValue("width"));
        assertEquals("http://h/original/a.png", fileBack.getValue("original_link"));
    }

    @Test
    public void historyStanzasBecomeMessages() {
        // The guid and timestamp attributes are not standard XMPP, yet the history parser reads
        // them; guid="42" must come back as 42.
        CMMessage chat = MessageParserUtils.resovleMessageXML("<message from=\"bob_123456ab@im.test/Smack\" type=\"chat\""
                + " id=\"m1\" guid=\"42\" timestamp=\"1700000000000\"><body>hello</body></message>");
        assertEquals("bob", chat.getFrom());
        assertEquals(1, chat.getSendOrRecv());
        assertEquals(42, chat.getGuid());
        assertEquals("hello", chat.getMessageBody().getContent());

        // This stanza is from alice, the local JID, so it must parse as sent; fileType 6 must
        // select a FileMessageBody.
        CMMessage file = MessageParserUtils.resovleMessageXML("<message from=\"alice_123456ab@im.test/Smack\" type=\"chat\">"
                + "<body>f</body><x xmlns=\"jabber:x:fileMessageExtention\"><fileType>6</fileType><fileName>r.pdf</fileName>"
                + "<fileLength>2048</fileLength><original_link>http://h/original/r.pdf</original_link></x></message>");
        assertEquals(0, file.getSendOrRecv());
        FileMessageBody body = (FileMessageBody) file.getMessageBody();
        assertEquals("r.pdf", body.getFileName());
        // fileLength arrives as the text "2048" and must come back as a number.
        assertEquals(2048, body.getFileLength());
        assertEquals("http://h/original/r.pdf", body.getOriginalUri());

        // In a group notice the resource "carol Carol C" is split at its first space: "carol"
        // becomes the sender id and "Carol C" the nick.
        CMMessage rename = MessageParserUtils.resovleMessageXML("<message from=\"g1@conference.im.test/carol Carol C\""
                + " type=\"groupchat\"><x xmlns=\"set-natural-name\"><groupName>Team</groupName></x></message>");
        assertEquals("carol", rename.getFrom());
        assertEquals("Carol C", rename.getFromNick());
        // The set-natural-name extension must give content type 5 and a SetNameMessage, whose
        // group id "g1" comes from the room JID's node.
        assertEquals(5, rename.getContentType());
        assertEquals("Team", ((SetNameMessage) rename.getGroupInfo()).getGroupName());
        assertEquals("g1", rename.getGroupInfo().getGroupId());
        // The group info must also survive a parcel as its own subtype, not just as a plain
        // GroupInfo.
        assertEquals("Team", ((SetNameMessage) parcelled(rename).getGroupInfo()).getGroupName());

        // A muc#user item with affiliation "none" and an actor must be read as a kick; the kicked
        // id comes from the item's jid, not from the nick.
        CMMessage kick = MessageParserUtils.resovleMessageXML("<message from=\"g1@conference.im.test/alice Ally\""
                + " type=\"groupchat\"><x xmlns=\"http://jabber.org/protocol/muc#user\"><item affiliation=\"none\""
                + " jid=\"malice_123456ab@im.test\" nick=\"malice Mal\"><actor jid=\"alice_123456ab@im.test\"/></item></x></message>");
        assertEquals("malice", ((KickMemberMessage) kick.getGroupInfo()).getKickedMember().getMemberId());

        // The same muc#user namespace with affiliation "owner" and no actor must be read as an
        // ownership transfer to the item's jid.
        CMMessage transfer = MessageParserUtils.resovleMessageXML("<message from=\"g1@conference.im.test/alice Ally\""
                + " type=\"groupchat\"><x xmlns=\"http://jabber.org/protocol/muc#user\"><item affiliation=\"owner\""
                + " jid=\"bob_123456ab@im.test\" nick=\"bob\"/></x></message>");
        assertEquals("bob", ((OwnerChangedMessage) transfer.getGroupInfo()).getOwner().getMemberId());
    }

    @Test
    public void createRoomNoticeGivesTheGroupAndItsMembers() {
        // Each occupant nickname holds "id nick": "bob Bob B" gives id bob and nick "Bob B", and
        // "erin", which has no space, gives id erin.
        CMMessage created = MessageParserUtils.resovleMessageXML("<message from=\"g1@conference.im.test/carol Carol\""
                + " type=\"groupchat\"><x xmlns=\"jabber:x:createroom\"><groupId>g1</groupId><groupName>Team</groupName>"
                + "<occupants><item nickname=\"bob Bob B\"/><item nickname=\"dave Dave\"/><item nickname=\"erin\"/></occupants></x></message>");
        CMGroup group = ((CreateGroupMessage) created.getGroupInfo()).getGroup();
        assertEquals("g1", group.getGroupId());
        assertEquals("Team", group.getGroupName());
        // All three occupants are expected in document order, which the index checks below depend
        // on.
        assertEquals(3, group.getMembers().size());
        assertEquals("bob", group.getMembers().get(0).getMemberId());
        assertEquals("Bob B", group.getMembers().get(0).getMemberNick());
        assertEquals("dave", group.getMembers().get(1).getMemberId());
        assertEquals("erin", group.getMembers().get(2).getMemberId());
    }

    @Test
    public void messageWithPictureAndGroupSurvivesAParcel() throws Exception {
        // Writes a real 3-byte file so that ImageMessageBody can take its path and length from
        // disk.
        File picture = File.createTempFile("pic", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {1, 2, 3});
        out.close();
        ImageMessageBody image = new ImageMessageBody(picture);
        image.setWidth(320);
        CMMessage message = new CMMessage(1, "g1", image);
        message.setGroupInfo(new GroupInfo("g1"));
        message.setGuid(7);
        message.setExtra("extra");

        CMMessage back = parcelled(message);

        assertTrue(back.getMessageBody() instanceof ImageMessageBody);
        ImageMessageBody imageBack = (ImageMessageBody) back.getMessageBody();
        assertEquals(picture.getAbsolutePath(), imageBack.getLocalPath());
        // The length 3 comes from the file written above, not from any setter.
        assertEquals(3, imageBack.getFileLength());
        assertEquals(320, imageBack.getWidth());
        // The content type must come through the parcel as 1.
        assertEquals(1, back.getContentType());
        assertEquals("g1", back.getGroupInfo().getGroupId());
        assertEquals(7, back.getGuid());
        assertEquals("extra", back.getExtra());

        CMMessage mention = new CMMessage(1, "g1", new AtTextMessageBody("@bob", Arrays.asList("bob")));
        // The mention list must survive the parcel as well, so AtTextMessageBody has to write and
        // read its usernames.
        assertEquals(Arrays.asList("bob"), ((AtTextMessageBody) parcelled(mention).getMessageBody()).getAtUsernames());
    }

    /**
     * Round-trips a message the way Android passes it between components: the same parcel is
     * written, then read back through CREATOR.
     */
    private static CMMessage parcelled(CMMessage message) {
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Rewinds to the start. Writing leaves the position at the end, so without this the read
        // would find no data.
        parcel.setDataPosition(0);
        CMMessage back = CMMessage.CREATOR.createFromParcel(parcel);
        // Recycling is done only after createFromParcel has finished reading, because the parcel
        // goes back to the pool.
        parcel.recycle();
        return back;
    }
}
