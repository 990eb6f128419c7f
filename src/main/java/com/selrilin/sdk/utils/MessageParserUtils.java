/*
 * Turns a raw XMPP message XML string into the SDK's CMMessage model. resovleMessageXML finds the
 * first message element and hands the Smack Message it builds to parseCMMessage. parseCMMessage
 * sets the direction by comparing the sender with SdkUtils.myJid and copies the guid, time and
 * extra data. Messages with a body then go to handleChatMessage or handleGroupChatMessage, which
 * pass on to handleExtentionFileMessage or handleMemberUpdatedMessage depending on which extension
 * the message carries. Messages without a body become group system notices, built from MUC or
 * custom extensions into GroupInfo subclasses plus a readable text body.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.AddMembersMessage;
import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.entity.groupinfo.ExitGroupMessage;
import com.selrilin.sdk.entity.groupinfo.GroupDestroyedMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.groupinfo.InvitationMessage;
import com.selrilin.sdk.entity.groupinfo.KickMemberMessage;
import com.selrilin.sdk.entity.groupinfo.NickChangedMessage;
import com.selrilin.sdk.entity.groupinfo.OwnerChangedMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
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
import com.selrilin.sdk.manager.CMGroupManager;
import com.selrilin.sdk.manager.CMIMHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCNick;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static helpers and no state of its own; it reads the current user from SdkUtils.myJid
 * and CMChatGlobalStorage.
 */
public class MessageParserUtils {

    /**
     * Parses a message XML string received from the server.
     * @param msgStr the message XML
     * @return the parsed message, or null if none could be parsed
     */
    public static CMMessage resovleMessageXML(String msgStr) {
        // This stays null when the input has no message element, so the method then returns null.
        CMMessage cmMessage = null;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            // Namespace processing is turned on so the parser reports element namespaces, which
            // the later extension lookups by element name and namespace need.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(msgStr));
            // The parser starts at START_DOCUMENT, so the loop body runs at least once before the
            // first next().
            int eventType = parser.getEventType();
            // 循环判断节点
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only the first message element is used; the method returns from inside the
                    // loop, so any later elements in the same string are ignored.
                    if (parser.getName().equals("message")) {
                        Message message = PacketParserUtils.parseMessage(parser);
                        cmMessage = MessageParserUtils.parseCMMessage(message);
                        return cmMessage;
                    }
                }
                // Moves to the next parser event; the loop ends at END_DOCUMENT and returns the
                // still-null cmMessage if no message element was found.
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (Exception e) {
            // Any parsing failure is printed and turned into null, so callers see the same null
            // for malformed input as for input with no message.
            e.printStackTrace();
            return null;
        }
        return cmMessage;
    }

    private static CMMessage parseCMMessage(Message message) {
        if (message == null)
            return null;

        // The XMPP packet id becomes the CMMessage id; handleGroupChatMessage sets the packet id
        // again later for group messages.
        CMMessage rtn = new CMMessage(message.getPacketID());
        String from = message.getFrom();

        // sendOrRecv is 0 when the message came from the logged-in user and 1 otherwise. Only user
        // names are compared, so a copy sent from another resource of the same account still
        // counts as sent.
        if (message.getType() == Message.Type.chat) {
            if (SdkUtils.getUserNameFromUserId(from).equals(
                    SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {
                rtn.setSendOrRecv(0);
            } else {
                rtn.setSendOrRecv(1);
            }
        } else if (message.getType() == Message.Type.groupchat) {
            // In group chat the sender part of the address is an id, optionally followed by a
            // space and a nickname. Only the id before the first space is compared, for example
            // "alice Alice W" gives "alice".
            String sender = SdkUtils.getAddressFromString(from, false);
            final int spaceIndex = sender.indexOf(" ");
            if (spaceIndex != -1) {
                sender = sender.substring(0, spaceIndex);
            }
            if (sender.equals(SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {
                rtn.setSendOrRecv(0);
            } else {
                rtn.setSendOrRecv(1);
            }
        }
        // The guid and timestamp come straight from the Smack packet and are copied for every
        // message type, including system notices.
        rtn.setGuid(message.getGuid());
        rtn.setTime(message.getTimeStamp());

        // Optional custom payload stored under the extraData namespace. When it is absent, extra
        // is not set.
        ExtraMessageData extraData = (ExtraMessageData) message.getExtension(
                "x", "jabber:x:message:extraData");
        if (extraData != null)
            rtn.setExtra(extraData.getExtraData());

        /**
         * 如果不满足上面条件，则用来解析包含系统消息的message，这类message不包含body
         */
        if (message.getBody() != null) {
            // Only chat and groupchat messages get a sender and body here. Any other type with a
            // body returns with just the id, direction, guid, time and extra set.
            switch (message.getType()) {
                case chat:
                    rtn.setFrom(SdkUtils.getAddressFromString(from,
                            false));
                    handleChatMessage(message, rtn);
                    break;
                case groupchat:
                    String sender = SdkUtils.getAddressFromString(from,
                            false);
                    final int spaceIndex = sender.indexOf(" ");
                    if (spaceIndex != -1) {
                        // Splits at the first space into id and nickname. "bob Bobby" gives from
                        // "bob" and fromNick "Bobby", while "bob" alone leaves fromNick unset.
                        rtn.setFrom(sender.substring(0, spaceIndex));
                        rtn.setFromNick(sender.substring(spaceIndex + 1, sender.length()));//设置message的fromnick
                    } else {
                        rtn.setFrom(sender);
                    }
                    // The group id is the room part of the address, taken from the same helper
                    // with true.
                    rtn.setGroupInfo(new GroupInfo(
                            SdkUtils.getAddressFromString(message.getFrom(),
                                    true)));
                    handleGroupChatMessage(message, rtn);
                    break;
                default:
                    break;
            }
        } else {
            // Bodiless instruction packets are marked as one-to-one (chatType 0) with content type
            // 5 and returned without a message body.
            if (message.getExtension("Instruction",
                    "http://jabber.org/protocol/Instruction") != null) {
                rtn.setFrom(SdkUtils.getAddressFromString(from,
                        false));
                rtn.setChatType(0);
                rtn.setContentType(5);
                return rtn;
            }
            // Any other bodiless message is treated as a group system notice. Content type 5 marks
            // it as custom rather than text (0).
            rtn.setChatType(1);
            rtn.setContentType(5);//系统消息设置为自定义消息，contenttyp不为0

            String fromName = SdkUtils.getAddressFromString(
                    from, false);

            // The same id/nickname split as for group chat senders. The nickname set here is the
            // one the notice texts below show, with the id as the fallback.
            final int spaceIndex = fromName.indexOf(" ");
            if (spaceIndex != -1) {
                rtn.setFrom(fromName.substring(0, spaceIndex));
                rtn.setFromNick(fromName.substring(spaceIndex + 1, fromName.length()));//设置message的fromnick
            } else {
                rtn.setFrom(fromName);
            }

            // Group rename notice. The group info ends up as a SetNameMessage carrying the new
            // name, and the body is a text notice naming the renamer and the new name.
            GroupChatSetName setName = (GroupChatSetName) message.getExtension(
                    "x", "set-natural-name");
            if (setName != null) {
                String groupId = SdkUtils.getAddressFromString(
                        message.getFrom(), true);
                rtn.setGroupInfo(new GroupInfo(groupId));
                rtn.setGroupInfo(new SetNameMessage(groupId, setName
                        .getGroupName()));
                rtn.setMessageBody(new TextMessageBody((rtn.getFromNick()==null?rtn.getFrom():rtn.getFromNick()) + "修改群名字为\""
                        + setName.getGroupName() + "\""));
                return rtn;
            }

            // Group creation notice. The extension itself is parsed as a CMGroup, and its member
            // list is joined with "、" into the notice text.
            CMGroup groupInfo = (CMGroup) message.getExtension("x",
                    "jabber:x:createroom");
            if (groupInfo != null) {
                String groupId = SdkUtils.getAddressFromString(
                        message.getFrom(), true);
                rtn.setGroupInfo(new CreateGroupMessage(groupId, groupInfo));
                rtn.setMessageBody(new TextMessageBody((rtn.getFromNick()==null?rtn.getFrom():rtn.getFromNick()) + "创建群（"
                        + groupInfo.getGroupName() + "），" + "成员包括 "
                        + groupInfo.getMembersString("、")));
                return rtn;
            }

            // Group dissolved notice. Only the presence of the extension matters; its content is
            // not read.
            if (message.getExtension("x", "jabber:x:roomdestroyed") != null) {
                String groupId = SdkUtils.getAddressFromString(
                        message.getFrom(), true);
                rtn.setGroupInfo(new GroupDestroyedMessage(groupId));
                rtn.setMessageBody(new TextMessageBody("该群已被群主"+(rtn.getFromNick()==null?rtn.getFrom():rtn.getFromNick()) + "解散"));
                return rtn;
            }

            // Both MUC extensions are fetched before branching. The nickname change is checked
            // first, so if both are present the message is handled as a nickname change.
            MUCUser mucUser = (MUCUser) message.getExtension("x",
                    "http://jabber.org/protocol/muc#user");

            MUCNick mucNick = (MUCNick) message.getExtension("x",
                    "http://jabber.org/protocol/muc#changenick");

            if (mucNick != null && mucNick.getItem() != null) {
                // 更改群内昵称 即：nickChanged
                rtn.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(
                        message.getFrom(), true)));
                // The new nick also has the form "id nickname". Only the part after the first
                // space replaces fromNick; a nick with no space keeps the fromNick taken from the
                // sender address.
                String newNick = mucNick.getItem().getNick();
                if (newNick != null) {
                    final int idx = newNick.indexOf(" ");
                    if (idx != -1) {
                        rtn.setFromNick(newNick.substring(idx + 1,
                                newNick.length()));
                    }
                }
                // The NickChangedMessage reuses the group id just stored and the possibly updated
                // fromNick.
                rtn.setGroupInfo(new NickChangedMessage(rtn.getGroupInfo()
                        .getGroupId(), rtn.getFromNick()));
                return rtn;

            } else if (mucUser != null && mucUser.getItem() != null) {
                // The affiliation in the first item decides the kind of notice: "none" means a
                // member left or was removed, "member" means members were added, "owner" means
                // ownership moved. Any other value returns null.
                String groupId = SdkUtils.getAddressFromString(message.getFrom(), true);
                rtn.setGroupInfo(new GroupInfo(groupId));
                final MUCUser.Item item = mucUser.getItem();
                // An affiliation of "none" means the member left. Whether the item's user is the
                // actor decides between leaving on one's own and being removed by someone else.
                if (mucUser.getItem().getAffiliation().equals("none")) {
                    // 退出群聊,分两种情况 1：群成员自己退出 2：被群主踢出
                    if (SdkUtils.getUserNameFromUserId(item.getJid()).equals(SdkUtils.getUserNameFromUserId(item.getActor()))) {
                        // 群成员自己退出 exitGroup
                        rtn.setGroupInfo(new ExitGroupMessage(rtn.getGroupInfo().getGroupId()));
                        // The fallback here is the full raw sender address, not the id-only from
                        // used by the other notices.
                        rtn.setMessageBody(new TextMessageBody((rtn.getFromNick()==null?message.getFrom():rtn.getFromNick()) + "退出了该群"));
                        return rtn;
                    } else {
                        // 被群主踢出,kickMember
                        CMMember kicked = null;
                        // The removed member comes from the item nick, split as "id nickname".
                        // Without a nick, only the id taken from the item's JID is used.
                        String idNick = item.getNick();
                        if (idNick != null) {
                            final int spaceIndexOfIdNick = idNick.indexOf(" ");
                            if (spaceIndexOfIdNick != -1) {
                                kicked = new CMMember(
                                        idNick.substring(0, spaceIndexOfIdNick),
                                        idNick.substring(spaceIndexOfIdNick + 1, idNick.length())
                                );
                            } else {
                                kicked = new CMMember(idNick);
                            }
                        } else {
                            kicked = new CMMember(
                                    SdkUtils.getAddressFromString(
                                            item.getJid(), false)
                            );
                        }
                        // From is overwritten with the actor, so for a removal the message reads
                        // as sent by whoever removed the member, not by the room sender.
                        rtn.setFrom(SdkUtils.getAddressFromString(
                                item.getActor(), false));
                        // Only a space-separated actor nick updates fromNick. Otherwise the nick
                        // taken earlier from the sender address stays in place.
                        String actorNick = item.getActorNick();
                        if (actorNick != null) {
                            final int spaceIndexOfActorNick = actorNick
                                    .indexOf(" ");
                            if (spaceIndexOfActorNick != -1) {
                                rtn.setFromNick(actorNick.substring(spaceIndexOfActorNick + 1, actorNick.length()));
                            }
                        }
                        rtn.setGroupInfo(new KickMemberMessage(rtn.getGroupInfo()
                                .getGroupId(), kicked));
                        // Text notice naming the remover (falling back to the raw sender address)
                        // and the removed member's nick.
                        rtn.setMessageBody(new TextMessageBody((rtn.getFromNick()==null?message.getFrom():rtn.getFromNick()) + "将"+ kicked.getMemberNick()+ "移出了该群"));
                        return rtn;
                    }
                } else if (mucUser.getItem().getAffiliation().equals("member")) {
                    // 群内有人邀请了其他人，即其他人入群，modifyMember
                    ArrayList<CMMember> members = new ArrayList<>();
                    // Every item in the packet is turned into a member, not just the first. Each
                    // JID is reduced to "id nickname" and split at the first space; with no space
                    // the nickname is null.
                    for (MUCUser.Item member : mucUser.getItems()) {
                        String idStr = SdkUtils
                                .getId_NickFromString(member
                                        .getJid());
                        final int idx = idStr.indexOf(" ");
                        if (idx != -1) {
                            members.add(new CMMember(idStr
                                    .substring(0, idx), idStr
                                    .substring(idx + 1,
                                            idStr.length())));
                        } else {
                            members.add(new CMMember(idStr,null));
                        }
                    }
                    StringBuilder builder = new StringBuilder();
                    // Builds the list of invitee names for the notice. Two fixed ids get fixed
                    // display names, the logged-in user gets a second-person word, and everyone
                    // else is shown by member nick.
                    for (CMMember member : members) {
                        //如果被邀请的是【小小】或者【溪溪】，显示昵称
                        if (member.getMemberId().equals("default_user_1")){
                            builder.append("小小");
                        }else if (member.getMemberId().equals("default_user_2")){
                            builder.append("溪溪");
                        }else {
                            // The logged-in user is matched case-insensitively against the id part
                            // of the stored login name.
                            builder.append(member.getMemberId()
                                    .equalsIgnoreCase(
                                            SdkUtils.getAddressFromString(
                                                    CMChatGlobalStorage.getInstance()
                                                            .getLoginUserName(), false))
                                    ? "你" : member.getMemberNick());
                        }
                        // A separator follows every name, and the trailing one is removed below.
                        // For example "A、B、" becomes "A、B".
                        builder.append("、");
                    }
                    builder.deleteCharAt(builder.length() - 1);
                    // The notice keeps the parsed members list, so listeners get the ids and
                    // nicknames as well as the text.
                    rtn.setGroupInfo(new AddMembersMessage(groupId, members));
                    rtn.setMessageBody(new TextMessageBody((rtn.getFromNick()==null?rtn.getFrom():rtn.getFromNick())
                            + "邀请" + builder.toString() + "加入了群聊 "));
                    return rtn;
                } else if (mucUser.getItem().getAffiliation().equals("owner")) {
                    // 群主转让 modifyOwner
                    String ownerNick = mucUser.getItem().getNick();
                    final int spaceIndexOfOwnerNick = ownerNick.indexOf(" ");
                    CMMember newOwner = null;
                    if (spaceIndexOfOwnerNick != -1)
                        newOwner = new CMMember(ownerNick.substring(0, spaceIndexOfOwnerNick), ownerNick.substring(spaceIndexOfOwnerNick + 1, ownerNick.length()));
                    else
                        newOwner = new CMMember(ownerNick);
                    rtn.setGroupInfo(new OwnerChangedMessage(groupId, newOwner));
                    // Either side of the ownership notice is replaced by a second-person word when
                    // it is the logged-in user. The new owner is matched by member id, the
                    // assigner by rtn's from.
                    rtn.setMessageBody(new TextMessageBody((newOwner.getMemberId().equalsIgnoreCase(
                            SdkUtils.getAddressFromString(
                                    CMChatGlobalStorage.getInstance()
                                            .getLoginUserName(), false))
                            ? "你" : newOwner.getMemberNick())
                            + "被"
                            + (rtn.getFrom().equalsIgnoreCase(
                            SdkUtils.getAddressFromString(
                                    CMChatGlobalStorage.getInstance()
                                            .getLoginUserName(), false))
                            ? "你" : (rtn.getFromNick()==null?rtn.getFrom():rtn.getFromNick())) + "指定为本群群主"));
                    return rtn;
                } else {
                    // An unrecognised affiliation drops the whole message: the caller gets null
                    // instead of a CMMessage.
                    return null;
                }
            } else if (mucUser != null && mucUser.getInvite() != null) {
                // 有人加群 --invitationReceived
                String idNick = mucUser.getInvite().getNick();
                // The inviter is given as "id nickname". The part before the first space becomes
                // from and the rest fromNick.
                final int idx = idNick.indexOf(" ");
                if (idx != -1) {
                    rtn.setFrom(idNick.substring(0, idx));
                    rtn.setFromNick(idNick.substring(idx + 1, idNick.length()));
                } else {
                    rtn.setFrom(idNick);
                }
                String groupId = SdkUtils.getAddressFromString(
                        message.getFrom(), true);
                // The notice carries only the group id and the invitationReceived type; no text
                // body is set.
                rtn.setGroupInfo(new InvitationMessage(groupId, InvitationMessage.Type.invitationReceived));
                return rtn;
            } else if (mucUser != null && mucUser.getDecline() != null) {
                // 拒绝加入群, 被邀请人拒绝加入 --invitationDeclined
                String idNick = mucUser.getDecline().getNick();
                // The decliner's nick is split the same way as the inviter's, making the decliner
                // the message sender.
                final int idx = idNick.indexOf(" ");
                if (idx != -1) {
                    rtn.setFrom(idNick.substring(0, idx));
                    rtn.setFromNick(idNick.substring(idx + 1, idNick.length()));
                } else {
                    rtn.setFrom(idNick);
                }
                String groupId = SdkUtils.getAddressFromString(
                        message.getFrom(), true);
                // Declines are reported as invitationDeclined with no body text.
                rtn.setGroupInfo(new InvitationMessage(groupId, InvitationMessage.Type.invitationDeclined));
                return rtn;
            } else if (mucUser != null && mucUser.getAccept() != null) {
                // 同意加入群, 被邀请人同意加入
                String idNick = mucUser.getAccept().getNick();
                // The accepting user becomes the sender, split from "id nickname" at the first
                // space.
                final int idx = idNick.indexOf(" ");
                if (idx != -1) {
                    rtn.setFrom(idNick.substring(0, idx));
                    rtn.setFromNick(idNick.substring(idx + 1, idNick.length()));
                } else {
                    rtn.setFrom(idNick);
                }
                String groupId = SdkUtils.getAddressFromString(
                        message.getFrom(), true);
                // Acceptances are reported with the invitationAccpted type and no body text.
                rtn.setGroupInfo(new InvitationMessage(groupId, InvitationMessage.Type.invitationAccpted));
                return rtn;
            } else {
                // A bodiless message with none of the handled extensions is still returned, as a
                // group notice with content type 5, a sender and no body.
                return rtn;
            }
        }
        return rtn;
    }

    /**
     * Returns true when the id part of the given nick equals the id part of the stored login name,
     * ignoring case. For example "Bob x" and "bob" match if the address helper yields "Bob" and
     * "bob".
     */
    public static boolean checkShouldReturn(String nick) {
        if (SdkUtils.getAddressFromString(nick, false)
                .equalsIgnoreCase(
                        SdkUtils.getAddressFromString(
                                CMChatGlobalStorage.getInstance()
                                        .getLoginUserName(), false))) {
            return true;
        }
        return false;
    }

    /**
     * Handles member-update extensions inside group chat messages. Only the create-group type is
     * acted on; every other type just leaves the message marked as a group system notice (chatType
     * 1, contentType 5).
     */
    private static void handleMemberUpdatedMessage(PacketExtension pe,
                                                   CMMessage message) {
        DefaultPacketExtension msgExtention = (DefaultPacketExtension) pe;
        message.setChatType(1);
        message.setContentType(5);
        String groupId = msgExtention.getValue("groupId");
        String memberUpdatedType = msgExtention
                .getValue("member_updated_type");

        // The type string is mapped through CMGroupManager.Type.fromString, so only values that
        // map to TYPE_CREATEGROUP reach the code below.
        switch (CMGroupManager.Type.fromString(memberUpdatedType)) {
            case TYPE_CREATEGROUP:
                try {
                    // Joining is not done here, but a MultiUserChat for the full room JID is
                    // created on the current connection and registered under the group id. Parsing
                    // this message therefore changes the message manager's state.
                    MultiUserChat muc = new MultiUserChat(XMPPConnectionManager.getInstance().getConnection(),
                            SdkUtils.getJidWithServiceName(groupId, true));
                    CMIMHelper.getCmMessageManager().addMUC(groupId, muc);
                    CMGroup cmGroup = new CMGroup(groupId,
                            msgExtention.getValue("groupName"));
                    String membersStr = msgExtention.getValue("members");
                    // The members value is a JSON array of objects with memberId and memberNick.
                    // optString yields an empty string for a missing key, so members without a
                    // nick get an empty one.
                    JSONArray jsonArray = new JSONArray(membersStr);
                    ArrayList<CMMember> cmMembers = new ArrayList<CMMember>();
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CMMember member = new CMMember(jsonObject.optString("memberId"),jsonObject.optString("memberNick"));
                        cmMembers.add(member);
                    }
                    cmGroup.setMembers(cmMembers);
                    message.setGroupInfo(new CreateGroupMessage(groupId,
                            cmGroup));
                    // The create-group notice here is built the same way as the bodiless
                    // createroom notice in parseCMMessage, and shows the sender's nick when one is
                    // set.
                    message.setMessageBody(new TextMessageBody((message.getFromNick()==null?message.getFrom():message.getFromNick()) + "创建群（"
                            + cmGroup.getGroupName() + "），"
                            + "成员包括 " + cmGroup.getMembersString("、")));
                } catch (Exception e) {
                    // Any failure, including bad JSON, is only printed. The message then keeps its
                    // chatType and contentType, but its group info and body may be unset.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plain one-to-one messages. A file extension makes it a media message; otherwise the body
     * text becomes a text message with content type 0.
     */
    private static void handleChatMessage(Message rawMsg, CMMessage message) {
        message.setChatType(0);
        PacketExtension pe = rawMsg.getExtension("x",
                "jabber:x:fileMessageExtention");
        if (pe != null) {
            handleExtentionFileMessage(pe, message);
        } else {
            message.setContentType(0);//设置contenttype为text
            message.setMessageBody(new TextMessageBody(rawMsg.getBody()));
        }
    }

    /**
     * Extensions are checked in a fixed order: file first, then member update, then mention. Only
     * the first one present is handled, and a plain text body is the fallback.
     */
    private static void handleGroupChatMessage(Message rawMsg,
                                               CMMessage message) {
        message.setChatType(1);
        message.setPacketId(rawMsg.getPacketID());
        PacketExtension fileMessageExtention = rawMsg.getExtension("x",
                "jabber:x:fileMessageExtention");
        PacketExtension memberMessage = rawMsg.getExtension("x",
                "jabber:x:MemberUpdatedMessageExtention");
        PacketExtension atMessage = rawMsg.getExtension("x",
                "jabber:x:atMessageExtention");

        if (fileMessageExtention != null) {
            handleExtentionFileMessage(fileMessageExtention, message);
        } else if (memberMessage != null) {
            handleMemberUpdatedMessage(memberMessage, message);
        } else if (atMessage != null) {
            DefaultPacketExtension atTextEx = (DefaultPacketExtension) atMessage;
            String namesStr = atTextEx.getValue("names");
            // Mentioned user names are ";"-separated. For example "bob;carol" gives ["bob",
            // "carol"], and content type 11 is set only when the current user's name is among
            // them.
            String[] nameArray = namesStr.split(";");
            String myUserName = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
            List<String> names = Arrays.asList(nameArray);
            if (names.contains(myUserName)) {
                // the current user is mentioned
                message.setContentType(11);
            }
            // The mention body keeps the full name list whether or not the current user is
            // mentioned.
            message.setMessageBody(new AtTextMessageBody(rawMsg.getBody(), names));
        } else {
            message.setContentType(0);
            message.setMessageBody(new TextMessageBody(rawMsg.getBody()));
        }
    }

    /**
     * Builds a media body from the file extension. The fileType value is parsed as an integer and
     * becomes the content type that selects the body class below.
     */
    private static void handleExtentionFileMessage(PacketExtension pe,
                                                   CMMessage message) {
        DefaultPacketExtension msgExtention = (DefaultPacketExtension) pe;
        message.setContentType(Integer.valueOf(msgExtention.getValue("fileType")));

        MessageBody messageBody = null;
        switch (message.getContentType()) {
            case 6: // file
                // A missing or unparseable fileLength leaves the file length at 0 instead of
                // failing the message.
                long fileLength = 0;
                try {
                    fileLength = Long.valueOf(msgExtention
                            .getValue("fileLength"));
                } catch (Exception e) {
                    // leave the length at 0
                }
                messageBody = new FileMessageBody(msgExtention
                        .getValue("fileName"), fileLength,
                        msgExtention.getValue("original_link"));
                break;
            case 1: // image
            // Content type -1 is built the same way as an image (1).
            case -1:
                messageBody = new ImageMessageBody(msgExtention
                        .getValue("fileName"), msgExtention
                        .getValue("original_link"), msgExtention
                        .getValue("middle_link"), msgExtention
                        .getValue("small_link"));
                // Image metadata falls back to defaults when missing or unparseable: length 0,
                // height 100 and width 100.
                try {
                    ((ImageMessageBody) messageBody)
                            .setFileLength(Long.valueOf(msgExtention
                                    .getValue("fileLength")));
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setFileLength(0);
                }
                try {
                    ((ImageMessageBody) messageBody).setHeight(Integer
                            .valueOf(msgExtention.getValue("height")));
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setHeight(100);
                }
                try {
                    ((ImageMessageBody) messageBody).setWidth(Integer
                            .valueOf(msgExtention.getValue("width")));
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setWidth(100);
                }
                break;
            case 2: // audio
                String duration = msgExtention.getValue("duration");
                String audioFileLength = msgExtention.getValue("fileLength");
                // Missing duration or fileLength values become 0. Values that are present are
                // parsed with Integer.valueOf.
                messageBody = new AudioMessageBody(msgExtention
                        .getValue("fileName"), msgExtention
                        .getValue("original_link"), duration == null ? 0
                        : Integer.valueOf(duration));
                ((AudioMessageBody) messageBody).setFileLength(audioFileLength == null ? 0
                        : Integer.valueOf(audioFileLength));
                break;
            case 4: // video
                // Video length and duration default to 0 when absent. The middle_link value is
                // passed in alongside the original link.
                String length = msgExtention.getValue("fileLength");
                String videoDuration = msgExtention.getValue("duration");
                messageBody = new VideoMessageBody(msgExtention
                        .getValue("fileName"), msgExtention
                        .getValue("original_link"), msgExtention
                        .getValue("middle_link"),
                        length == null ? 0 : Integer.valueOf(length),
                        videoDuration == null ? 0 : Integer.valueOf(videoDuration));
                break;
            case 10: // location
                // Latitude and longitude are parsed with Double.parseDouble. The description comes
                // from location_desc and the fourth argument is null.
                messageBody = new LocationMessageBody(
                        Double.parseDouble(msgExtention
                                .getValue("latitude")), Double
                        .parseDouble(msgExtention
                                .getValue("longitude")),
                        msgExtention.getValue("location_desc"), null);
                // Like images, a location falls back to length 0 and a 100 by 100 size when these
                // values are missing or unparseable.
                try {
                    ((LocationMessageBody) messageBody)
                            .setFileLength(Long.valueOf(msgExtention
                                    .getValue("fileLength")));
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setFileLength(0);
                }
                try {
                    ((LocationMessageBody) messageBody).setHeight(Integer
                            .valueOf(msgExtention.getValue("height")));
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setHeight(100);
                }
                try {
                    ((LocationMessageBody) messageBody).setWidth(Integer
                            .valueOf(msgExtention.getValue("width")));
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setWidth(100);
                }
                // The file name and original link are set separately, each inside its own try
                // block whose failure is ignored.
                try{
                    ((LocationMessageBody) messageBody).setFileName(msgExtention
                            .getValue("fileName"));
                }catch (Exception e){
                }

                try{
                    ((LocationMessageBody) messageBody).setOriginalUri(msgExtention
                            .getValue("original_link"));
                }catch (Exception e){
                }
                break;
            case 13: // rich text
                // A rich text body is built from four extension values passed as given: title,
                // webSite, summary and iconUrl.
                messageBody=new RichTextMessageBody(msgExtention.getValue("title")
                        ,msgExtention.getValue("webSite")
                        ,msgExtention.getValue("summary")
                        ,msgExtention.getValue("iconUrl"));
                break;
            // Other content types get no body here, so the message keeps whatever body it had and
            // only its content type changes.
            default:
                break;
        }
        // A body is set only when one of the cases above built it.
        if (messageBody != null) {
            message.setMessageBody(messageBody);
        }

    }

}
