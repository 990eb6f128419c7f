/*
 * Converts each incoming XMPP message into the SDK's own message objects and passes them to the
 * one CMMessageReceivedCallBack given at construction. processPacket first sends a delivery
 * receipt for any message that has a packet ID. It then routes the message by sender and shape:
 * pubacct senders become system messages, and an offline push-pull count above one goes to the
 * bulk-pull path. Messages with a body go to the chat or group-chat handlers by message type, and
 * bodiless ones are read as read receipts or group events. The listener keeps no state beyond the
 * callback, which also decides equality and hashing.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.GroupDestroyedMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.groupinfo.InvitationMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.extentions.ExtraMessageData;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.MessageDeliveryReceipt;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCNick;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Listens for packets on a Smack connection. Equality and hash depend only on the wrapped
 * callback, so hash-based collections treat two listeners over equal callbacks as one.
 */
public class CMPacketListener implements PacketListener {

    private MyLogger logger = MyLogger.getLogger("CMPacketListener");
    /**
     * Sole sink for every parsed result. Each dispatch calls it directly without a null check, so
     * it must be non-null.
     */
    private CMChatListener.CMMessageReceivedCallBack messageCallBack;

    public CMPacketListener(CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        this.messageCallBack = messageCallBack;
    }

    /**
     * Smack calls this for each packet, and packets that are not Message instances are ignored.
     * The receipt is sent before any early return, so filtered, system and offline-count messages
     * are acknowledged too.
     */
    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        if (null == packet) {
            return;
        }
        if (packet instanceof Message) {
            responseDeliverReceipt(packet);
            Message message = (Message) packet;
            // Any sender whose address ends in pubacct. plus the configured service name is a
            // public-account message, parsed from its XML body. A null result, which
            // handleSystemMessage returns when there is no body, is dropped without a callback.
            if (message.getFrom().endsWith("pubacct." + CMChatConfig.ServerConfig.xmppServiceName)) {
                SystemMessage systemMessage = handleSystemMessage(message);
                if (null != systemMessage) {
                    messageCallBack.onReceivedSystemMessage(systemMessage);
                }
                return;
            }

            // Packet ID, direction, timestamp and guid are set here because every later branch
            // hands this same object on.
            CMMessage cmMessage = new CMMessage(message.getPacketID());
            cmMessage.setSendOrRecv(1);
            cmMessage.setTime(message.getTimeStamp());
            cmMessage.setGuid(message.getGuid());
            OffinePushPull pushpull = (OffinePushPull) message.getExtension("x", "cmcc:offline:pushpull:count");
            // A missing extension, or a count of zero or one, falls through to normal handling
            // below.
            if (pushpull != null) {
                int count = pushpull.getCount();
                if (count > 1) {//离线消息数大于1，走离线消息拉取逻辑
                    // This path re-parses the whole stanza from its XML string instead of using
                    // cmMessage. The result goes to the callback with the count even when parsing
                    // yields null; it is only logged first.
                    CMMessage outputMessage = MessageParserUtils.resovleMessageXML(message.toString());
                    if (outputMessage == null) {
                        logger.e("return msg = null , message:" + message.toString());
                    }
                    messageCallBack.onReceivedToPullMessages(outputMessage, count);
                    return;
                }

            }

            // Extra data is attached before branching, so chat, group chat and group-event
            // messages all carry it.
            ExtraMessageData extraData = (ExtraMessageData) message.getExtension("x", "jabber:x:message:extraData");
            if (null != extraData) {
                cmMessage.setExtra(extraData.getExtraData());
            }

            // A body means chat content. Without one, the message is either a receipt or a group
            // event.
            if (message.getBody() != null) {
                switch (message.getType()) {
                    case chat:
                        cmMessage.setFrom(SdkUtils.getAddressFromString(message.getFrom(), false));
                        handleChatMessage(message, cmMessage, messageCallBack);
                        break;
                    case groupchat:
                        // The sender string is split at its first space into ID and nickname. For
                        // example "123 Bob" gives from "123" and fromNick "Bob", and a string with
                        // no space becomes from as a whole.
                        String groupIdMemId = SdkUtils.getAddressFromString(message.getFrom(), false);
                        int blankIndex = groupIdMemId.indexOf(" ");
                        if (blankIndex != -1) {
                            cmMessage.setFrom(groupIdMemId.substring(0, blankIndex));
                            cmMessage.setFromNick(groupIdMemId.substring(blankIndex + 1, groupIdMemId.length()));
                        } else {
                            cmMessage.setFrom(groupIdMemId);
                        }

                        //开启了消息过滤检查要过滤的id
                        if (MessageParserUtils.checkShouldReturn(cmMessage.getFrom())) {
                            return;
                        }

                        // The true variant of the from address is what GroupInfo carries, and the
                        // handlers later read it back as the group ID.
                        cmMessage.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(message.getFrom(), true)));
                        handleGroupChatMessage(message, cmMessage, messageCallBack);
                        break;
                    default:
                        break;
                }
            } else {
                // A bodiless message with a urn:xmpp:receipts received extension is a receipt and
                // goes no further, whatever handleAckMessage decides.
                DeliveryReceipt deliveryReceipt = (DeliveryReceipt) message.getExtension("received", "urn:xmpp:receipts");

                if (deliveryReceipt != null) {
                    handleAckMessage(deliveryReceipt, message.getFrom());
                    return;
                }

                // Everything else without a body is treated as a group event. cmMessage.from is
                // not set yet and is filled inside.
                handleGroupInfoMessage(message, cmMessage);

            }

        }

    }

    /**
     * Tests extensions in a fixed priority: room creation, rename, room destroyed, MUC nick
     * change, MUC user item, then invite, decline and accept. Only the first match counts. Every
     * event gets chat type 1 and content type 5, and the sender is split at its first space just
     * as for group chat. Each matched branch fires at most one callback. A shape matching none
     * fires nothing, and neither does a user item whose affiliation is not none, member or owner.
     */
    private void handleGroupInfoMessage(Message message, CMMessage cmMessage) {
        cmMessage.setChatType(1);
        cmMessage.setContentType(5);
        String groupIdMemId = SdkUtils.getAddressFromString(message.getFrom(), false);
        int blankIndex = groupIdMemId.indexOf(" ");
        if (blankIndex != -1) {
            cmMessage.setFrom(groupIdMemId.substring(0, blankIndex));
            cmMessage.setFromNick(groupIdMemId.substring(blankIndex + 1, groupIdMemId.length()));
        } else {
            cmMessage.setFrom(groupIdMemId);
        }
        GroupChatSetName groupName = (GroupChatSetName) message.getExtension("x", "set-natural-name");
        CMGroup cmGroup = (CMGroup) message.getExtension("x", "jabber:x:createroom");

        // The CMGroup extension itself is the payload here, and unlike the other branches no
        // GroupInfo is set.
        if (cmGroup != null) {//创建群组
            //开启了消息过滤检查要过滤的id
            if (MessageParserUtils.checkShouldReturn(cmMessage.getFrom())) {
                return;
            }

            messageCallBack.onReceivedCreateGroupMessage(cmMessage, cmGroup);

        } else if (groupName != null) {//修改群名

            //开启了消息过滤检查要过滤的id
            if (MessageParserUtils.checkShouldReturn(cmMessage.getFrom())) {
                return;
            }


            // The rename callback gets the group ID read back from the GroupInfo just set, plus
            // the new name from the extension.
            cmMessage.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(message.getFrom(), true)));
            messageCallBack.onReceivedSetGroupNameMessage(cmMessage, cmMessage.getGroupInfo().getGroupId(), groupName.getGroupName());
        } else if (message.getExtension("x", "jabber:x:roomdestroyed") != null) {
            //开启了消息过滤检查要过滤的id
            if (MessageParserUtils.checkShouldReturn(cmMessage.getFrom())) {
                return;
            }

            // GroupDestroyedMessage is built from the same group address and stored as the
            // message's group info.
            cmMessage.setGroupInfo(new GroupDestroyedMessage(SdkUtils.getAddressFromString(message.getFrom(), true)));
            messageCallBack.onReceivedGroupDestoryedMessage(cmMessage);
        } else {
            MUCUser user = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");

            MUCNick nickPacket = (MUCNick) message.getExtension("x", "http://jabber.org/protocol/muc#changenick");
            // The nick change is tested before the user item, so a message carrying both counts as
            // a nick change. The filter checks the item's JID, not the sender. Only the part of
            // the new nick after its first space is kept: "u1 Bobby" gives "Bobby". A nick without
            // a space leaves fromNick as split from the sender.
            if (nickPacket != null && nickPacket.getItem() != null) {//修改了群昵称
                cmMessage.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(message.getFrom(), true)));
                MUCNick.Item item = nickPacket.getItem();

                //开启了消息过滤检查要过滤的id
                if (MessageParserUtils.checkShouldReturn(item.getJid())) {
                    return;
                }

                String userNick = item.getNick();
                if (userNick != null) {
                    int blankIndexOfNick = userNick.indexOf(" ");
                    if (blankIndexOfNick != -1) {
                        cmMessage.setFromNick(userNick.substring(blankIndexOfNick + 1, userNick.length()));
                    }
                }
                messageCallBack.onReceivedMemberNickChangedMessage(cmMessage, cmMessage.getGroupInfo().getGroupId(), cmMessage.getFromNick());
            } else if (user != null && user.getItem() != null) {

                cmMessage.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(message.getFrom(), true)));
                MUCUser.Item item = user.getItem();

                // Affiliation "none" covers both leaving and removal. The two cases are told apart
                // by whether the item's user is the actor.
                if (item.getAffiliation().equals("none")) {//被移除群组或退出群组

                    //开启了消息过滤检查要过滤的id
                    if (MessageParserUtils.checkShouldReturn(item.getActor())) {
                        return;
                    }

                    // The filter above tested the actor, so a filtered actor suppresses both leave
                    // and kick notices.
                    if (SdkUtils.getUserNameFromUserId(item.getJid()).equals(SdkUtils.getUserNameFromUserId(item.getActor()))) {//主动退出群组
                        messageCallBack.onReceivedExitGroupMessage(cmMessage, cmMessage.getGroupInfo().getGroupId());
                    } else {//群主或管理员踢出群组
                        // The removed member comes from the item nick split at its first space.
                        // "u2 Carol" gives ID u2 and nick Carol, and a nick with no space uses the
                        // one-argument constructor. A missing nick falls back to the address part
                        // of the item JID.
                        CMMember member = null;
                        String userNick = item.getNick();
                        if (userNick != null) {
                            int blankIndexOfNick = userNick.indexOf(" ");
                            if (blankIndexOfNick != -1) {
                                member = new CMMember(userNick.substring(0, blankIndexOfNick), userNick.substring(blankIndexOfNick + 1, userNick.length()));
                            } else {
                                member = new CMMember(userNick);
                            }
                        } else {
                            member = new CMMember(SdkUtils.getAddressFromString(item.getJid(), false));
                        }
                        // The sender is replaced by the actor, so from names who removed the
                        // member. Only the part of the actor's nick after a space is kept.
                        cmMessage.setFrom(SdkUtils.getAddressFromString(item.getActor(), false));
                        String actorNick = item.getActorNick();
                        if (actorNick != null) {
                            int blankIndexOfActorNick = actorNick.indexOf(" ");
                            if (blankIndexOfActorNick != -1) {
                                cmMessage.setFromNick(actorNick.substring(blankIndexOfActorNick + 1, actorNick.length()));
                            }
                        }
                        messageCallBack.onReceivedKickMemberMessage(cmMessage, cmMessage.getGroupInfo().getGroupId(), member);
                    }
                } else if (user.getItem().getAffiliation().equals("member")) {//邀请群成员
                    //开启了消息过滤检查要过滤的id
                    if (MessageParserUtils.checkShouldReturn(cmMessage.getFrom())) {
                        return;
                    }
                    // Only the first item's affiliation chose this branch, yet every item becomes
                    // a member. Each JID goes through getId_NickFromString and is split at its
                    // first space; a result with no space gives a member with a null nick.
                    String idAndNick = null;
                    List<CMMember> members = new ArrayList<CMMember>();
                    for (MUCUser.Item memberItem : user.getItems()) {
                        idAndNick = SdkUtils.getId_NickFromString(memberItem.getJid());
                        int blankIndexOfIdAndNick = idAndNick.indexOf(" ");
                        if (blankIndexOfIdAndNick != -1) {
                            members.add(new CMMember(idAndNick.substring(0, blankIndexOfIdAndNick), idAndNick.substring(blankIndexOfIdAndNick + 1, idAndNick.length())));
                        } else {
                            members.add(new CMMember(idAndNick, null));
                        }
                    }
                    messageCallBack.onReceivedAddMembersMessage(cmMessage, cmMessage.getGroupInfo().getGroupId(), members);
                } else if (user.getItem().getAffiliation().equals("owner")) {//群主身份变化
                    CMMember member = null;
                    // The new owner is taken from the first item's nick only when it contains a
                    // space. Otherwise member stays null and the callback receives null.
                    String idAndNick = user.getItem().getNick();
                    int blankIndexOfIdAndNick = idAndNick == null ? -1 : idAndNick.indexOf(" ");
                    if (blankIndexOfIdAndNick != -1) {
                        member = new CMMember(idAndNick.substring(0, blankIndexOfIdAndNick), idAndNick.substring(blankIndexOfIdAndNick + 1, idAndNick.length()));
                    }
                    messageCallBack.onReceivedOwnerChangedMessage(cmMessage, cmMessage.getGroupInfo().getGroupId(), member);
                }
            } else if (user != null && user.getInvite() != null) {//邀请好友入群
                // Invite, decline and accept share one shape. The nick is split into from and
                // fromNick, the group address goes into an InvitationMessage, and only its type
                // tells the three apart, since all three use onReceivedInvitationMessage.
                String userNick = user.getInvite().getNick();
                int blankIndexOfNick = userNick.indexOf(" ");
                if (blankIndexOfNick != -1) {
                    cmMessage.setFrom(userNick.substring(0, blankIndexOfNick));
                    cmMessage.setFromNick(userNick.substring(blankIndexOfNick + 1, userNick.length()));
                } else {
                    cmMessage.setFrom(userNick);
                }
                String roomjid = SdkUtils.getAddressFromString(message.getFrom(), true);

                cmMessage.setGroupInfo(new InvitationMessage(roomjid, InvitationMessage.Type.invitationReceived));

                messageCallBack.onReceivedInvitationMessage(cmMessage);
            } else if (user != null && user.getDecline() != null) {//好友拒绝入群

                String userNick = user.getDecline().getNick();
                int blankIndexOfNick = userNick.indexOf(" ");
                if (blankIndexOfNick != -1) {
                    cmMessage.setFrom(userNick.substring(0, blankIndexOfNick));
                    cmMessage.setFromNick(userNick.substring(blankIndexOfNick + 1, userNick.length()));
                } else {
                    cmMessage.setFrom(userNick);
                }
                String roomjid = SdkUtils.getAddressFromString(message.getFrom(), true);

                cmMessage.setGroupInfo(new InvitationMessage(roomjid, InvitationMessage.Type.invitationDeclined));

                messageCallBack.onReceivedInvitationMessage(cmMessage);
            } else if (user != null && user.getAccept() != null) {//好友同意入群
                String userNick = user.getAccept().getNick();
                int blankIndexOfNick = userNick.indexOf(" ");
                if (blankIndexOfNick != -1) {
                    cmMessage.setFrom(userNick.substring(0, blankIndexOfNick));
                    cmMessage.setFromNick(userNick.substring(blankIndexOfNick + 1, userNick.length()));
                } else {
                    cmMessage.setFrom(userNick);
                }
                String roomjid = SdkUtils.getAddressFromString(message.getFrom(), true);
                cmMessage.setGroupInfo(new InvitationMessage(roomjid, InvitationMessage.Type.invitationAccpted));

                messageCallBack.onReceivedInvitationMessage(cmMessage);
            }
        }
    }

    /**
     * Only receipts whose type contains "readed" and whose guid parses as a long reach the
     * callback. Plain delivery receipts, an empty guid and non-numeric guids are dropped. For guid
     * "42" the ack is built for this client's own address with value 42 and marked as coming from
     * the receipt's sender.
     */
    private void handleAckMessage(DeliveryReceipt deliveryReceipt, String jid) {
        String guid = deliveryReceipt.getGuid();
        String receiptType = deliveryReceipt.getReceiptType();
        if (receiptType == null || !receiptType.contains("readed") || TextUtils.isEmpty(guid)) {
            return;
        }
        Long guidValue;
        try {
            guidValue = Long.valueOf(guid);
        } catch (NumberFormatException e) {
            logger.e("invalid receipt guid: " + guid);
            return;
        }
        AckMessage ackMessage = new AckMessage(SdkUtils.getAddressFromString(SdkUtils.myJid, false), guidValue);
        ackMessage.setFrom(SdkUtils.getAddressFromString(jid, false));
        messageCallBack.onReceivedAckMessage(ackMessage);
    }

    /**
     * 收到消息后回执
     *
     * @param packet
     */
    private void responseDeliverReceipt(Packet packet) {
        // Without a packet ID the receipt has nothing to reference, so none is sent.
        if (packet.getPacketID() == null) {
            return;
        }
        // The receipt is addressed to the service name itself, not to the original sender.
        Message message = new Message(CMChatConfig.ServerConfig.xmppServiceName);
        MessageDeliveryReceipt receipt = new MessageDeliveryReceipt(packet.getPacketID());
        message.addExtension(receipt);
        // A lost connection only prints the trace, so processing of the incoming message still
        // goes ahead.
        try {
            XMPPConnectionManager.getInstance().getConnection().sendPacket(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on the create-group type and ignores every other member_updated_type. A
     * MultiUserChat for the group's JID is created and registered with CMMessageManager before the
     * callback fires. Members come from a JSON array of objects with memberId and memberNick, and
     * optString turns missing keys into empty strings. Any failure, bad JSON included, is printed
     * and nothing is delivered.
     */
    private void handleMemberUpdatedMessage(PacketExtension packet, CMMessage message, CMChatListener.CMMessageReceivedCallBack callBack) {
        DefaultPacketExtension packetExtension = (DefaultPacketExtension) packet;
        message.setChatType(1);
        message.setContentType(5);
        String groupId = packetExtension.getValue("groupId");
        switch (CMGroupManager.Type.fromString(packetExtension.getValue("member_updated_type"))) {
            case TYPE_CREATEGROUP:
                try {
                    MultiUserChat muc = new MultiUserChat(XMPPConnectionManager.getInstance().getConnection(), SdkUtils.getJidWithServiceName(groupId, true));
                    CMMessageManager.getInstance().addMUC(groupId, muc);
                    CMGroup cmGroup = new CMGroup(groupId, packetExtension.getValue("groupName"));
                    String memberJson = packetExtension.getValue("members");
                    JSONArray jsonArray = new JSONArray(memberJson);
                    List<CMMember> members = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        members.add(new CMMember(jsonObject.optString("memberId"), jsonObject.optString("memberNick")));
                    }
                    cmGroup.setMembers(members);
                    callBack.onReceivedCreateGroupMessage(message, cmGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A SystemMessageExtention turns a one-to-one message into a SystemMessage. It takes title and
     * content from the extension and reuses the sender, time and packet ID already on cmMessage.
     * Otherwise a file extension goes to handleExtentionFileMessage, which fires its own callback,
     * and anything else is plain text with content type 0.
     */
    private void handleChatMessage(Message message, CMMessage cmMessage, CMChatListener.CMMessageReceivedCallBack callBack) {
        PacketExtension systemMessageExtention = message.getExtension("x", "jabber:x:SystemMessageExtention");

        if (systemMessageExtention != null) {
            DefaultPacketExtension packetExtension = (DefaultPacketExtension) systemMessageExtention;
            SystemMessage systemMessage = new SystemMessage(cmMessage.getFrom(), cmMessage.getTime());
            systemMessage.setPacketId(cmMessage.getPacketId());
            systemMessage.setTitle(packetExtension.getValue("title"));
            systemMessage.setContent(packetExtension.getValue("content"));
            callBack.onReceivedSystemMessage(systemMessage);
            return;
        }
        // Chat type 0 must be set before handleExtentionFileMessage, which picks the single or
        // group callback from it.
        cmMessage.setChatType(0);
        PacketExtension extentionFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
        if (extentionFileMessage != null) {
            handleExtentionFileMessage(extentionFileMessage, cmMessage);
        } else {
            cmMessage.setContentType(0);
            cmMessage.setMessageBody(new TextMessageBody(message.getBody()));
            callBack.onReceivedChatMessage(cmMessage);
        }
    }

    /**
     * Reads the body as XML in up to two passes. The first pass reads msgbiztype, msgid,
     * msg_digest and msg_content in document order. For any type other than DEVELOPER_CENTER_PUSH,
     * the msg_content text is the final content and the method returns at once. Otherwise that
     * text is parsed again as XML, where title overrides the digest and content fills the content.
     * On a parse error the fields read so far are returned.
     */
    private SystemMessage handleSystemMessage(Message systemMessage) {
        String xmlString = systemMessage.getBody();
        if (null == xmlString) {
            return null;
        }
        // The sender is the part of the from address before the first @, so "a@b" gives "a".
        SystemMessage sysMessage = new SystemMessage(systemMessage.getFrom().split("@")[0], systemMessage.getTimeStamp());
        XmlPullParser parser = null;
        try {
            boolean isDone = false;
            StringBuffer contentBuffer = null;
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new ByteArrayInputStream(xmlString.getBytes()), "utf-8");
            int eventType = parser.getEventType();


            // isSimple is set only when msgbiztype comes before msg_content. If it is missing or
            // comes later, the content is parsed as nested XML, as for DEVELOPER_CENTER_PUSH.
            boolean isSimple = false;
            while (!isDone && eventType != XmlPullParser.END_DOCUMENT) {
                // getName is only used under START_TAG, where the parser always gives a tag name.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("msgbiztype")) {
                            String msgType = parser.nextText();
                            sysMessage.setType(msgType);
                            if (!msgType.equals("DEVELOPER_CENTER_PUSH")) {
                                isSimple = true;
                            }
                        } else if (name.equalsIgnoreCase("msgid")) {
                            sysMessage.setPacketId(parser.nextText());
                        } else if (name.equalsIgnoreCase("msg_digest")) {
                            sysMessage.setTitle(parser.nextText());
                        } else if (name.equalsIgnoreCase("msg_content")) {
                            contentBuffer = new StringBuffer(parser.nextText());
                            if (isSimple) {
                                sysMessage.setContent(contentBuffer.toString());
                                return sysMessage;
                            }
                            isDone = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
            // Without msg_content there is no inner XML, and the message goes out as read so far.
            if (contentBuffer == null) {
                return sysMessage;
            }


            boolean isContentDone = false;
            // The same parser is pointed at the trimmed inner text with setInput, which restarts
            // it on the new input.
            parser.setInput(new ByteArrayInputStream(contentBuffer.toString()
                    .trim().getBytes()), "utf-8");
            eventType = parser.getEventType();
            while (!isContentDone && eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("title".equals(name)) {
                            sysMessage.setTitle(parser.nextText());
                        } else if ("content".equals(name)) {
                            sysMessage.setContent(parser.nextText());
                            // Content ends the inner scan, so any tags after it are not read.
                            isContentDone = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sysMessage;
    }

    /**
     * Extensions are tested in priority order: file, member-updated, at-mention, then plain text,
     * and only the first present is used. Chat type 1 is set first because
     * handleExtentionFileMessage picks the group callback from it.
     */
    private void handleGroupChatMessage(
            Message message, CMMessage cmMessage, CMChatListener.CMMessageReceivedCallBack callBack) {
        cmMessage.setChatType(1);
        cmMessage.setPacketId(message.getPacketID());
        PacketExtension fileMessageExtention = message.getExtension("x", "jabber:x:fileMessageExtention");
        PacketExtension memberMessage = message.getExtension("x", "jabber:x:MemberUpdatedMessageExtention");
        PacketExtension atMessage = message.getExtension("x", "jabber:x:atMessageExtention");
        if (fileMessageExtention != null) {
            handleExtentionFileMessage(fileMessageExtention, cmMessage);
        } else if (memberMessage != null) {
            handleMemberUpdatedMessage(memberMessage, cmMessage, callBack);
        } else if (atMessage != null) {
            DefaultPacketExtension atPacket = (DefaultPacketExtension) atMessage;
            String atNicks = atPacket.getValue("names");
            // Mentioned names are a semicolon-separated list, so "alice;bob" gives [alice, bob]
            // and a missing value gives an empty list. Content type 11 is set only when this
            // user's name matches one entry exactly. Otherwise no content type is set here.
            String[] nicksInArray = atNicks == null ? new String[0] : atNicks.split(";");
            String myUserName = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
            List<String> nicks = Arrays.asList(nicksInArray);
            if (nicks.contains(myUserName)) {
                cmMessage.setContentType(11);
            }
            cmMessage.setMessageBody(new AtTextMessageBody(message.getBody(), nicks));
            callBack.onReceivedGroupChatMessage(cmMessage);
        } else {
            cmMessage.setContentType(0);
            cmMessage.setMessageBody(new TextMessageBody(message.getBody()));
            callBack.onReceivedGroupChatMessage(cmMessage);
        }
    }

    /**
     * 处理fileMessageExtention消息
     *
     * @param extentionFileMessage
     * @param cmMessage
     */
    private void handleExtentionFileMessage(PacketExtension extentionFileMessage, CMMessage cmMessage) {
        // Reads fileType as the content type and builds the matching body: 2 audio, -1 and 1
        // image, 10 location, 6 file, 4 video, 13 rich text. Nothing is delivered when fileType is
        // missing or non-numeric, the type is unknown, or a location lacks valid coordinates.
        // Numeric attributes that fail to parse become 0 for lengths and durations, and 100 for
        // image and location height and width. The body then goes to the group or single-chat
        // callback according to the caller's chat type.
        DefaultPacketExtension extentionFile = (DefaultPacketExtension) extentionFileMessage;
        String fileType = extentionFile.getValue("fileType");
        Integer contentType;
        try {
            contentType = fileType == null ? null : Integer.valueOf(fileType);
        } catch (NumberFormatException e) {
            contentType = null;
        }
        if (contentType == null) {
            logger.e("invalid fileType: " + fileType);
            return;
        }
        cmMessage.setContentType(contentType);
        MessageBody body = null;
        // Only the image, location and video cases set this flag.
        boolean sleep = false;
        switch (cmMessage.getContentType()) {
            case 2:
                String duration = extentionFile.getValue("duration");
                String audioFileLength = extentionFile.getValue("fileLength");
                body = new AudioMessageBody(extentionFile.getValue("fileName"),
                        extentionFile.getValue("original_link"), parseInt(duration, 0));
                ((AudioMessageBody) body).setFileLength(parseInt(audioFileLength, 0));
                break;
            // A type of -1 is handled exactly like 1.
            case -1:
            case 1:
                sleep = true;
                body = new ImageMessageBody(extentionFile.getValue("fileName"),
                        extentionFile.getValue("original_link"),
                        extentionFile.getValue("middle_link"),
                        extentionFile.getValue("small_link"));
                try {
                    ((ImageMessageBody) body).setFileLength(Long.valueOf(extentionFile.getValue("fileLength")));
                } catch (Exception e) {
                    ((ImageMessageBody) body).setFileLength(0L);
                }
                try {
                    ((ImageMessageBody) body).setHeight(Integer.valueOf(extentionFile.getValue("height")));
                } catch (Exception e) {
                    ((ImageMessageBody) body).setHeight(100);
                }
                try {
                    ((ImageMessageBody) body).setWidth(Integer.valueOf(extentionFile.getValue("width")));
                } catch (Exception e) {
                    ((ImageMessageBody) body).setWidth(100);
                }

                break;
            case 10:
                sleep = true;
                double latitude;
                double longitude;
                try {
                    latitude = Double.parseDouble(extentionFile.getValue("latitude"));
                    longitude = Double.parseDouble(extentionFile.getValue("longitude"));
                } catch (NumberFormatException | NullPointerException e) {
                    logger.e("invalid location coordinates");
                    // Breaking here leaves body null, so the location message is dropped even
                    // though its content type is already set.
                    break;
                }
                body = new LocationMessageBody(latitude, longitude, extentionFile.getValue("location_desc"), null);
                try {
                    ((LocationMessageBody) body).setFileLength(Long.valueOf(extentionFile.getValue("fileLength")));
                } catch (Exception e) {
                    ((LocationMessageBody) body).setFileLength(0L);
                }
                try {
                    ((LocationMessageBody) body).setHeight(Integer.valueOf(extentionFile.getValue("height")));
                } catch (Exception e) {
                    ((LocationMessageBody) body).setHeight(100);
                }
                try {
                    ((LocationMessageBody) body).setWidth(Integer.valueOf(extentionFile.getValue("width")));
                } catch (Exception e) {
                    ((LocationMessageBody) body).setWidth(100);
                }
                try {
                    ((LocationMessageBody) body).setFileName(extentionFile.getValue("fileName"));
                } catch (Exception e) {
                }
                try {
                    ((LocationMessageBody) body).setOriginalUri(extentionFile.getValue("original_link"));
                } catch (Exception e) {
                }
                break;
            case 6:
                long fileLength;
                try {
                    fileLength = Long.valueOf(extentionFile.getValue("fileLength"));
                } catch (Exception e) {
                    fileLength = 0;
                }
                body = new FileMessageBody(extentionFile.getValue("fileName"), fileLength, extentionFile.getValue("original_link"));
                break;
            case 4:
                sleep = true;
                // The length is parsed as an int and then widened, so a value beyond int range
                // falls back to 0 like any other unparsable one.
                String vfileLength = extentionFile.getValue("fileLength");
                String vduration = extentionFile.getValue("duration");
                body = new VideoMessageBody(extentionFile.getValue("fileName"),
                        extentionFile.getValue("original_link"),
                        extentionFile.getValue("middle_link"),
                        (long) parseInt(vfileLength, 0),
                        parseInt(vduration, 0));


                break;
            case 13:
                // Rich-text fields are passed through as strings without any parsing or defaults.
                body = new RichTextMessageBody(extentionFile.getValue("title"),
                        extentionFile.getValue("webSite"),
                        extentionFile.getValue("summary"),
                        extentionFile.getValue("iconUrl"));
        }

        if (body != null) {
            //图片、位置、视频消息回调前等待1秒
            if (sleep) {
                try {
                    // The pause holds the thread that called processPacket, and an interrupt only
                    // ends it early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            cmMessage.setMessageBody(body);
            // Chat type 1 was set by handleGroupChatMessage. Any other value, such as the 0 from
            // handleChatMessage, goes to the single-chat callback.
            if (cmMessage.getChatType() == 1) {
                messageCallBack.onReceivedGroupChatMessage(cmMessage);
            } else {
                messageCallBack.onReceivedChatMessage(cmMessage);
            }
        }

    }

    /**
     * Null or non-numeric input returns the default. For example, parseInt("12", 0) is 12 and
     * parseInt("1.5", 0) is 0.
     */
    private static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The hash depends only on the callback, to match equals. A null callback gives 31, from 31 *
     * 1 + 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((messageCallBack == null) ? 0 : messageCallBack.hashCode());
        return result;
    }

    /**
     * Listeners are equal when their callbacks are equal or both null. The instanceof check lets a
     * subclass instance compare equal to this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CMPacketListener))
            return false;
        CMPacketListener other = (CMPacketListener) obj;
        if (messageCallBack == null) {
            if (other.messageCallBack != null)
                return false;
        } else if (!messageCallBack.equals(other.messageCallBack))
            return false;
        return true;
    }


}
