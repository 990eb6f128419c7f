/*
 * Base for group-chat managers. Subclasses implement the server-side group operations declared
 * abstract here and share helpers that read owners and members of a MultiUserChat and turn Smack
 * affiliates into CMMember objects. The helpers find the room through
 * CMMessageManager.getInstance().getMUCByGroupId, so the group has to be known there first.
 * sendMemberUpdateMessage posts a groupchat message to the room carrying a
 * MemberUpdatedMessageExtention that describes the change.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.extentions.MemberUpdatedMessageExtention;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public abstract class BaseGroupManager {

    protected abstract void getGroupListFromServer(CMChatListener.OnGroupListener onGroupListener);

    protected abstract CMMember getGroupOwnerfromServer(String groupId);

    protected abstract ArrayList<CMMember> getGroupMembersfromServer(String groupId);

    protected abstract String getGroupNamefromServer(String groupId);

    protected abstract void changeGroupName(String groupId, String name) throws Exception;

    protected abstract void changeNickname(String groupId, String nickName) throws Exception;

    protected abstract void muteNotifications(String groupId, boolean mute) throws Exception;

    protected abstract CMGroup createGroup(String groupName, String createMember,
                                           String nickName, List<CMMember> members) throws SmackException.NoResponseException, SmackException.NotConnectedException, Exception;

    protected abstract void exitGroup(String groupId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    protected abstract List<CMMember> inviteMembersToGroup(String groupId,
                                                           List<CMMember> newMembers) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    protected abstract void kickMemberFromGroup(String groupId, String memberId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    protected abstract void dealGroupInvitation(String groupId, String inviter, boolean accept) throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException;

    protected abstract void destroyGroup(String groupId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    protected abstract void transferGroup(String groupId, String address) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException;

    /**
     * An ID is the letter a, then the current time in milliseconds, then the result of
     * StringUtils.randomInt(3). Being static synchronized, calls within this class run one at a
     * time. Two calls in the same millisecond differ only by that random suffix.
     */
    protected static synchronized String generateGroupID() {
        return "a" + System.currentTimeMillis()
                + StringUtils.randomInt(3);
    }

    /**
     * The address comes from SdkUtils.getAddressFromString on the affiliate JID. The nick keeps
     * only the text after its first space, so "x y z" has its space at index 1 and becomes "y z".
     * A null nick, or one with no space, gives a member whose nick is null.
     */
    protected CMMember compriseCMMember(Affiliate affiliate) {
        String address = SdkUtils.getAddressFromString(affiliate.getJid(), false);
        String nick = affiliate.getNick();
        if (nick != null) {
            int index = nick.indexOf(" ");
            if (index != -1) {
                nick = nick.substring(index + 1, nick.length());
                return new CMMember(address, nick);
            }
        }
        return new CMMember(address, null);
    }

    /**
     * Returns only the first entry of chat.getOwners(), or null when the list is empty. Errors
     * from the owner query are not caught and reach the caller.
     */
    protected CMMember getOwnersFromServer(String groupId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        ArrayList<Affiliate> affList = new ArrayList<Affiliate>();
        MultiUserChat chat = CMMessageManager.getInstance()
                .getMUCByGroupId(groupId);
        affList.addAll(chat.getOwners());
        if (affList.iterator().hasNext()) {
            Affiliate owner = affList.iterator().next();
            return compriseCMMember(owner);
        }
        return null;
    }

    /**
     * Unlike getOwnersFromServer, this method catches and prints any failure and returns null.
     * That includes a null room from getMUCByGroupId, since getMembers is called inside the try.
     * Callers must handle null as well as an empty list. Members keep the order returned by
     * getMembers.
     */
    protected ArrayList<CMMember> getMemberListFromServer(String groupId) {
        MultiUserChat chat = CMMessageManager.getInstance()
                .getMUCByGroupId(groupId);
        try {
            ArrayList<Affiliate> members = new ArrayList<Affiliate>();
            members.addAll(chat.getMembers());
            Iterator<Affiliate> mem_iterator = members.iterator();
            ArrayList<CMMember> member_list = new ArrayList<CMMember>();
            while (mem_iterator.hasNext()) {
                Affiliate affiliate = mem_iterator.next();
                CMMember member = compriseCMMember(affiliate);
                member_list.add(member);
            }
            return member_list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only TYPE_CREATEGROUP sets a body, the group name and the member list. Every other type
     * sends the extension with just its type and group ID. Errors while building or sending are
     * printed, not rethrown.
     */
    protected void sendMemberUpdateMessage(MultiUserChat chat, CMGroup group, CMGroupManager.Type groupUpdate, ArrayList<String> members) {
        try {
            // Sent as a groupchat message to the room JID built from the group ID, so it goes
            // through the room itself.
            Message msgUpdate = new Message(SdkUtils.getJidWithServiceName(group.getGroupId(), true), Message.Type.groupchat);
            MemberUpdatedMessageExtention ext = new MemberUpdatedMessageExtention(groupUpdate);
            ext.setGroupId(group.getGroupId());
            switch (groupUpdate) {
                case TYPE_CREATEGROUP: {
                    msgUpdate.setBody("create group");
                    ext.setGroupName(group.getGroupName());

                    ext.setMembers(group.getMembers());
                }
                break;
                default:
                    break;
            }
            msgUpdate.addExtension(ext);
            chat.sendMessage(msgUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
