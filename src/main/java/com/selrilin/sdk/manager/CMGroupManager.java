/*
 * Manages chat groups as XMPP multi-user chat rooms over one shared connection, captured from the
 * connection manager when the singleton is built. getGroupListFromServer creates a MultiUserChat
 * for each hosted room and registers it with CMMessageManager under its group id. Most per-group
 * operations (rename, nickname, mute, exit, invite, kick, accept, transfer, destroy) look that
 * chat up again by group id. The creation paths check the names and members, drop the caller's own
 * id from the member set, ask the room to create itself, and return a CMGroup whose member list
 * starts with the owner.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 管理群
 */
public class CMGroupManager extends BaseGroupManager {

    private MyLogger logger = MyLogger.getLogger("CMGroupManager");
    /**
     * volatile is required by the double-checked locking in getInstance, so that another thread
     * never sees a partly built instance.
     */
    private volatile static CMGroupManager instance = null;
    /**
     * Read only once, in the constructor; getGroupNamefromServer is the one method that fetches
     * the current connection on each call instead.
     */
    private XMPPConnection connection;

    private CMGroupManager() {
        connection = XMPPConnectionManager.getInstance().getConnection();
    }

    /**
     * The first check avoids locking once the instance exists; the second check, made under the
     * class lock, stops two racing threads from each building one.
     */
    protected static CMGroupManager getInstance() {
        if (instance == null) {
            synchronized (CMGroupManager.class) {
                if (instance == null) {
                    instance = new CMGroupManager();
                }
            }
        }
        return instance;
    }

     /**
      * After this, the next getInstance builds a new manager, which reads the connection again
      * from the connection manager.
      */
     protected void destroy() {
        instance = null;
    }

    /**
     * 群类型
     */
    public enum Type {
        /**创建群*/TYPE_CREATEGROUP,
        /**踢出群成员*/TYPE_KICKMEMBER,
        /**邀请成员加入群*/TYPE_ADDMEMBER,
        /**退出群*/TYPE_EXITGROUP,
        /**其他*/TYPE_OTHER;

        /**
         * Enum.valueOf throws for a null or unknown name, and both cases are mapped here, so
         * "TYPE_KICKMEMBER" gives TYPE_KICKMEMBER while "kick" or null gives TYPE_OTHER.
         */
        public static Type fromString(String str) {
            try {
                return Type.valueOf(str);
            } catch (Exception e) {
                return TYPE_OTHER;
            }
        }
    }

    /**
     * 获取群列表
     * @param listener 获取群列表结果回调
     */
    @Override
    public void getGroupListFromServer(CMChatListener.OnGroupListener listener) {
        // Fails before any network call, since every outcome is reported through the listener.
        if (listener == null)
            throw new NullPointerException("listener should't be null");
        List<CMGroup> groups = new ArrayList<CMGroup>();
        try {
            // Asks the conference service named in the server config for its hosted rooms; an
            // empty reply leads to onSuccess with an empty list.
            List<HostedRoom> roomList = MultiUserChat.getHostedRooms(connection, CMChatConfig.ServerConfig.xmppConferenceServiceName);
            CMGroup group;
            for (HostedRoom room : roomList) {
                group = new CMGroup(SdkUtils.getAddressFromString(room.getJid(), true), room.getName());
                group.setMute(room.isMute());
                // Each room gets its own chat object, registered under the derived group id so the
                // later per-group calls can find it.
                MultiUserChat muc = new MultiUserChat(connection, room.getJid());
                CMMessageManager.getInstance().addMUC(group.getGroupId(), muc);
                groups.add(group);
            }
        } catch (SmackException.NotConnectedException e){
            e.printStackTrace();
            listener.onFailed("获取群列表失败，未连接服务器");
            return;
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
            listener.onFailed("获取群列表失败，连接服务器超时");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailed("获取群列表失败");
            return;
        }
        // Reached only when every room was processed without an exception.
        listener.onSuccess(groups);
    }

    /**
     * 单独获取群主信息
     * @param groupId 群id
     * @return 群主信息
     */
    @Override
    public CMMember getGroupOwnerfromServer(String groupId) {
        SdkUtils.checkGroupId(groupId);
        try {
            // Any exception, including one from the lookup itself, becomes a null return after the
            // group id is logged.
            return getOwnersFromServer(groupId);
        } catch (Exception e) {
            logger.e("群id：" + groupId);
            e.printStackTrace();
            return null;
        }
    }
    /**
     * @param groupId 群id
     * @return 群成员信息列表
     */
    @Override
    public ArrayList<CMMember> getGroupMembersfromServer(String groupId) {
        SdkUtils.checkGroupId(groupId);
        ArrayList<CMMember> result = new ArrayList<CMMember>();
        try {
            // The owner is added first, so index 0 of the result is the owner.
            result.add(getOwnersFromServer(groupId));
            ArrayList<CMMember> members = getMemberListFromServer(groupId);
            // A null member list still yields a result holding only the owner entry.
            if (members != null) result.addAll(members);
            return result;
        } catch (Exception e) {
            logger.e("群id：" + groupId);
            e.printStackTrace();
            // Returns null, not the partly filled list, when either lookup throws.
            return null;
        }
    }

    /**
     * 获取群名
     * @param groupId 群id
     *
     * @return 群名
     */
    @Override
    public String getGroupNamefromServer(String groupId) {
        SdkUtils.checkGroupId(groupId);
        String groupname = null;
        try {
            // This local shadows the field, so the room info is fetched over whatever connection
            // the manager holds now.
            XMPPConnection connection = XMPPConnectionManager.getInstance()
                    .getConnection();
            RoomInfo info = MultiUserChat.getRoomInfo(connection,
                    SdkUtils.getJidWithServiceName(groupId, true));
            groupname = info.getRoomName();
            // Falls back from name to subject to description, and treats empty the same as null.
            // For example, name "" and subject "Team" give "Team"; if all three are empty, the
            // description's value is returned.
            if (groupname == null || groupname.equals("")) {
                groupname = info.getSubject();
                if (groupname == null || groupname.equals("")) {
                    groupname = info.getDescription();
                }
            }
        } catch (Exception e) {
            // On failure the method returns null, the value groupname was initialised to.
            e.printStackTrace();
        }
        return groupname;
    }

    /**
     * 修改群名
     *
     * @param groupId  群id
     * @param groupName  新群名
     */
    @Override
    public void changeGroupName(String groupId, String groupName)
            throws Exception {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // The string sent to the server is the one returned by checkGroupName, not the raw
        // argument.
        muc.changeGroupName(SdkUtils.checkGroupName(groupName));

    }

    /**
     * 修改群内昵称
     * @param groupId 群id
     * @param nickName 新昵称
     * @throws Exception xmppexception
     */
    @Override
    public void changeNickname(String groupId, String nickName)
            throws Exception {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // The check runs after the chat lookup, so a bad nickname is rejected only once the lookup
        // has returned.
        if (!SdkUtils.checkNickName(nickName)) {
            throw new IllegalArgumentException("昵称不合法，请重新输入");
        }
        // The "/Smack" resource is removed from the caller's JID before it is turned into the
        // address used for the change.
        muc.changeNick(SdkUtils
                .getJidWithServiceName(
                        SdkUtils.myJid.replace("/Smack", ""), false), nickName);

    }

    /**
     * 关闭消息通知
     * @param groupId 群id
     * @param isNoti 是否关闭通知
     * @throws Exception xmppexception
     */
    @Override
    public void muteNotifications(String groupId, boolean isNoti)
            throws Exception {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // isNoti is passed through unchanged as the mute flag for the caller's own address.
        muc.slientGroup(SdkUtils.getJidWithServiceName(
                SdkUtils.myJid, false), isNoti);
    }

    /**
     * 创建群
     * @param groupname 群名称
     * @param groupDesc 群描述
     * @param nickName 群主昵称
     * @param userList 群成员列表，map中key表示群成员id(服务器用户名)，value表示群成员昵称
     * @return CMGroup
     *
     * @throws SmackException.NoResponseException
     * @throws SmackException.NotConnectedException
     * @throws XMPPException.XMPPErrorException
     */
    @Deprecated
    private CMGroup createGroupAndClientSendNotify(String groupname, String groupDesc,
                                          String nickName, HashMap<String, String> userList)
            throws SmackException.NoResponseException, SmackException.NotConnectedException, XMPPException.XMPPErrorException, Exception {
        // Older creation path that configures the room through a submitted form and then sends the
        // creation notice from this client.
        if (connection == null || groupname == null || userList == null)
            throw new NullPointerException();
        groupname = SdkUtils.checkGroupName(groupname);
        if (!SdkUtils.checkNickName(nickName))
            throw new IllegalArgumentException("群主昵称不合法");
        // Counts raw entries, so a map holding only the caller's own id passes here even though
        // setForm skips that entry.
        if(userList.entrySet().size()<=0){
            throw new IllegalArgumentException("请至少选择1个群成员");
        }
        String myId = SdkUtils.getAddressFromString(SdkUtils.myJid, false);

        String groupId = generateGroupID();
        MultiUserChat muc = new MultiUserChat(connection,
                SdkUtils.getJidWithServiceName(groupId, true));
        List<CMMember> members = null;
        try {
            // The room nickname is the caller's bare id and the nickname joined by one space.
            muc.create(myId + " " + nickName);
            // The maximum-users value is passed as 0 and written into the form as a string.
            members = setForm(muc, groupname, groupDesc, userList, 0);
            CMMessageManager.getInstance().addMUC(groupId, muc);
            CMGroup group = new CMGroup(groupId, groupname);
            CMMember owner = new CMMember(myId, nickName);
            // The owner is put in front of the members returned by setForm.
            members.add(0, owner);
            group.setMembers(members);
            sendMemberUpdateMessage(muc, group, Type.TYPE_CREATEGROUP,null);
            return group;
        } catch (Exception e) {
            // Cleanup runs only when setForm returned members, that is after the configuration
            // form was sent with at least one other member.
            if (members != null) {
                try {

                    muc.sendConfigurationForm(new Form("cancel"));
                } catch (Exception c) {
                }
                try {
                    muc.destroy("create error", null);
                } catch (Exception c) {
                }
            }
            // Rethrows the original exception after the cleanup attempts, whose own failures are
            // swallowed.
            throw e;
        }

    }

    /**
     * Creation path in which the room's createGroup call carries the member list and the mute flag
     * in one request, so this client sends no separate notice.
     */
    private CMGroup createGroupAndServerSendNotify(String groupname, String groupDesc,
                                          String nickName, HashMap<String, String> userList, boolean isMute)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException {
        if (connection == null || groupname == null || userList == null)
            throw new NullPointerException();
        groupname = SdkUtils.checkGroupName(groupname);
        if (!SdkUtils.checkNickName(nickName))
            throw new IllegalArgumentException("群主昵称不合法");
        String groupId = generateGroupID();
        MultiUserChat muc = new MultiUserChat(connection,
                SdkUtils.getJidWithServiceName(groupId, true));
        String myId = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        List<String> memberNames = new ArrayList<String>();
        List<CMMember> members = new ArrayList<CMMember>();
        // Every entry is validated, including the caller's own, before the caller is filtered out;
        // one bad entry aborts creation before any request is sent.
        for (Map.Entry<String, String> entry : userList.entrySet()) {
            String memberId = entry.getKey();
            String memberNick = entry.getValue();
            if (!SdkUtils.checkUserName(memberId) || !SdkUtils.checkNickName(memberNick)) {
                throw new IllegalArgumentException("用户名:" + memberId + "昵称:" + memberNick + "," +
                        "成员用户名或昵称不合法");
            }
            // With myId "me" and the map {me:"A", bob:"B"}, only bob is kept: one entry of the
            // form "<bob's JID>/bob B" and one CMMember("bob","B").
            if (!memberId.equals(myId)) {
                memberNames.add(SdkUtils.getJidWithServiceName(memberId, false)
                        + "/" + memberId + " " + memberNick);
                members.add(new CMMember(memberId, memberNick));
            }
        }
        // Counted after filtering, so a map that holds only the caller's own id is rejected here.
        if (members.size() <= 0) {
            throw new IllegalArgumentException("请至少选择1个群成员");
        }
        String jid = SdkUtils.getJidWithServiceName(myId, false);
        // The owner's occupant string is built the same way as a member's: JID, "/", then id and
        // nickname joined by a space.
        muc.createGroup(groupname, jid + "/" + myId + " " + nickName, memberNames, isMute);
        CMGroup group = new CMGroup(groupId, groupname);
        CMMember owner = new CMMember(myId, nickName);
        // The owner is inserted only after the server call succeeds, at index 0.
        members.add(0, owner);
        group.setMembers(members);
        return group;

    }

    /**
     * 创建群
     * @param groupname 群名称
     * @param groupDesc 群描述
     * @param nickName 群主昵称
     * @param userList 群成员列表，map中key表示群成员id(服务器用户名)，value表示群成员昵称
     * @return CMGroup
     *
     * @throws SmackException.NoResponseException
     * @throws SmackException.NotConnectedException
     */
    public CMGroup createGroup(String groupname, String groupDesc,
                               String nickName, HashMap<String, String> userList)
            throws SmackException.NoResponseException, SmackException.NotConnectedException, Exception {
        // Public map-based entry point; always creates the group with the mute flag false.
        return createGroupAndServerSendNotify(groupname, groupDesc, nickName, userList, false);
    }

    /**
     * 创建群
     * @param groupname 群名称
     * @param groupDesc 群描述
     * @param nickName 群主昵称
     * @param memberList 群成员列表
     * @return CMGroup
     *
     * @throws SmackException.NoResponseException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public CMGroup createGroup(String groupname, String groupDesc,
                               String nickName, List<CMMember> memberList)
            throws SmackException.NoResponseException, SmackException.NotConnectedException, Exception {

        // A missing connection is reported as not connected rather than as a null argument.
        if (connection == null )
            throw new SmackException.NotConnectedException();
        if (groupname == null || memberList == null)
            throw new NullPointerException();
        groupname = SdkUtils.checkGroupName(groupname);
        if (!SdkUtils.checkNickName(nickName))
            throw new IllegalArgumentException("群主昵称不合法");
        String groupId = generateGroupID();
        MultiUserChat muc = new MultiUserChat(connection, SdkUtils.getJidWithServiceName(groupId, true));
        String myId = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        // Duplicates are removed first, so validation and the emptiness check see the
        // de-duplicated list.
        List<CMMember> uniqueList = SdkUtils.listUnique(memberList);
        String memberId;
        String memberNick;
        for (CMMember member : uniqueList
                ) {
            // A null element aborts creation before any request is sent.
            if (member == null) {
                throw new IllegalArgumentException("CMMember is null ");
            }
            memberId = member.getMemberId();
             memberNick = member.getMemberNick();
            if (!SdkUtils.checkUserName(memberId) || !SdkUtils.checkNickName(memberNick)) {
                throw new IllegalArgumentException("用户名:" + memberId + "昵称:" + memberNick + "," +
                        "成员用户名或昵称不合法");
            }

        }
        CMMember master = new CMMember(myId, nickName);
        // Removal relies on CMMember equality with an owner built from myId and nickName.
        if (uniqueList.contains(master)) {
            uniqueList.remove(master);
        }
        // Checked after the owner is removed, so a list holding only the caller is rejected.
        if (uniqueList.size() <= 0) {
            throw new IllegalArgumentException("请至少选择1个群成员");
        }
        String jid = SdkUtils.getJidWithServiceName(myId, false);
        muc.createGroup(groupname, jid + "/" + myId + " " + nickName, uniqueList);
        CMGroup group = new CMGroup(groupId, groupname);
        // The owner is added to the same list that was sent, after the call, so the returned group
        // lists the owner first.
        uniqueList.add(0, master);
        group.setMembers(uniqueList);
        return group;
    }

    /**
     * 退群操作
     *
     * @param groupId
     *            群id
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public void exitGroup(String groupId)
            throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // Requires a live, authenticated connection before touching the registered chat.
        if(connection==null||!connection.isConnected()||!connection.isAuthenticated()){
            throw new SmackException.NotConnectedException();
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // Leaving is done by kicking the caller's own full JID from the room.
        muc.kickMember(SdkUtils.myJid);
        // The local registration is removed only if the kick did not throw.
        CMMessageManager.getInstance().removeMUC(groupId);
    }

    /**
     * Map-based invite path. An invalid id or nickname is raised as an XMPP not_allowed error
     * rather than as IllegalArgumentException.
     */
    private List<CMMember> inviteMembersToGroup(String groupId, HashMap<String, String> inviteList, boolean isMute) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        List<CMMember> invitedMembers  = new ArrayList<CMMember>();
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        List<String> additionMembers = new ArrayList<String>();
        for (Map.Entry<String, String> entry : inviteList.entrySet()) {
            String memberId = entry.getKey();
            String memberNick = entry.getValue();
            if (!SdkUtils.checkUserName(memberId) || !SdkUtils.checkNickName(memberNick)) {
                throw new XMPPException.XMPPErrorException(new XMPPError(XMPPError.Condition.not_allowed, "用户名或昵称不合法"));
            }
            // The nickname is XML-escaped in the string sent to the server, while the returned
            // CMMember keeps the raw nickname.
            additionMembers.add(SdkUtils.getJidWithServiceName(memberId, false) + "/" + memberId + " " + StringUtils.escapeForXML(memberNick));
            invitedMembers.add(new CMMember(memberId,memberNick));
        }
        // All invitees go out in one setMembership call, and only after every entry has passed
        // validation.
        muc.setMembership(additionMembers,isMute);
        return invitedMembers;
    }

    /**
     * 邀请成员加入到群
     *
     * @param groupId
     * @param memberList
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public List<CMMember> inviteMembersToGroup(String groupId, List<CMMember> memberList) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // The chat is looked up before the member list is checked at all.
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        List<CMMember> uniqueList = SdkUtils.listUnique(memberList);
        // Tests the result of listUnique, so a null memberList is caught here only as far as
        // listUnique returns null for it.
        if (uniqueList == null) {
            throw new IllegalArgumentException("memberList is null");
        }

        for (CMMember member : uniqueList) {
            if (member == null) {
                throw new IllegalArgumentException("CMMember is null");
            }
            String memberId = member.getMemberId();
            String memberNick = member.getMemberNick();
            if (!SdkUtils.checkUserName(memberId) || !SdkUtils.checkNickName(memberNick)) {
                throw new IllegalArgumentException("用户名:" + memberId + "昵称:" + memberNick + "," +
                        "成员用户名或昵称不合法");
            }
        }
        // The de-duplicated list is both sent and returned, so the caller gets back the members
        // actually submitted.
        muc.setMembership(uniqueList);
        return uniqueList;
    }

    /**
     * 邀请成员加入到群
     *
     * @param groupId
     * @param inviteList
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    public List<CMMember> inviteMembersToGroup(String groupId,
            HashMap<String, String> inviteList)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        // Always invites with the mute flag false.
        return inviteMembersToGroup(groupId, inviteList,false);
    }

    /**
     * 从一个群剔除一个成员
     *
     * @param groupId
     *            群id
     * @param userName
     *            用户id
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public void kickMemberFromGroup(String groupId,
                                    String userName) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // The id is validated before the chat lookup, then turned into a bare JID for the kick.
        if (!SdkUtils.checkUserName(userName)) {
            throw new IllegalArgumentException("成员id不合法");
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        muc.kickMember(SdkUtils.getJidWithServiceName(userName, false));
    }

    /**
     * 处理加群邀请
     * @param groupId 群id，接受或拒绝多群聊天邀请
     * @param inviter 邀请人的id
     * @param isAccepted true代表接受，false代表拒绝
     * @throws SmackException.NotConnectedException
     * @throws SmackException.NoResponseException
     * @throws XMPPException
     */
    @Override
    public void dealGroupInvitation(String groupId ,String inviter, boolean isAccepted)
            throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException {
        if (!SdkUtils.checkUserName(inviter)) {
            throw new IllegalArgumentException("inviter 成员id不合法");
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // The inviter's id is turned into a bare JID, and the accept/decline flag is passed
        // through.
        muc.dealGroupInvitation(SdkUtils.getJidWithServiceName(inviter, false),isAccepted);

    }


    /**
     * 群主解散the room（只有群主才能做此事）
     *
     * @param groupId
     *            群id
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public void destroyGroup(String groupId) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // Acts on the chat registered for groupId.
        muc.destroyGroup();
    }

    /**
     * 转让群，将群转让给其他群成员（只有群主才能做此事）
     *
     * @param groupId
     *            群id
     * @param newOwnerId
     *             新群主的id
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public void transferGroup(String groupId,
                              String newOwnerId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // The lookup happens before the new owner's id is validated.
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        if (!SdkUtils.checkUserName(newOwnerId)) {
            throw new IllegalArgumentException("新群主id不合法");
        }
        // The id is passed as given, without turning it into a JID.
        muc.transferGroup(newOwnerId);
    }

    /**
     * Fills and submits the room configuration form, returning the members written into it, or
     * null when no entry other than the caller remains.
     */
    private List<CMMember> setForm(MultiUserChat muc, String groupName, String groupDesc,
                                   HashMap<String, String> userList, int maxUsers)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // The answer form is built from the server's own form, so every non-hidden field with a
        // variable starts at its default before the explicit settings below override some of them.
        Form configurationForm = muc.getConfigurationForm();
        Form submitForm = configurationForm.createAnswerForm();
        for (FormField field : configurationForm.getFields()) {
            if (!"hidden".equals(field.getType())
                    && field.getVariable() != null) {
                // Set the default value of the field
                submitForm.setDefaultAnswer(field.getVariable());
            }
        }
        List<String> answerList = new ArrayList<String>();
        List<CMMember> members = null;
        String myUserName = SdkUtils.getAddressFromString(SdkUtils.myJid, false);

        // As in the other creation paths, every entry is validated, including the caller's own,
        // and the caller's own entry is then skipped.
        for (Map.Entry<String, String> entry : userList.entrySet()) {
            String memberId = entry.getKey();
            String memberNick = entry.getValue();
            if (!SdkUtils.checkUserName(memberId) || !SdkUtils.checkNickName(memberNick)) {
                throw new IllegalArgumentException("用户名:" + memberId + "昵称:" + memberNick + "," +
                        "成员用户名或昵称不合法");
            }
            if (!memberId.equals(myUserName)) {
                answerList.add(SdkUtils.getJidWithServiceName(memberId, false)
                        + "/" + memberId + " " + memberNick);
                // The list is created lazily, so it stays null if every entry is the caller's own;
                // the caller of this method uses that null to decide whether to clean up.
                if(members==null){
                    members = new ArrayList<CMMember>();
                }
                members.add(new CMMember(memberId, memberNick));
            }
        }
        // Members are written in the same "JID/id nickname" format that the server-notify path
        // sends.
        submitForm.setAnswer("muc#roomconfig_roommembers", answerList);
        submitForm.setAnswer("muc#roomconfig_roomname", groupName);
        submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
        submitForm.setAnswer("muc#roomconfig_persistentroom", true);
        submitForm.setAnswer("muc#roomconfig_membersonly", true);
        // 允许或禁止邀请
        submitForm.setAnswer("muc#roomconfig_allowinvites", true);
        submitForm.setAnswer("muc#roomconfig_publicroom", false);
        submitForm.setAnswer("muc#roomconfig_isdiscussionroom", true);
        submitForm.setAnswer("muc#roomconfig_changesubject", true);
        submitForm.setAnswer("muc#roomconfig_enablelogging", true);
        submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
        submitForm.setAnswer("x-muc#roomconfig_registration", false);

        List<String> whois = new ArrayList<String>();
        whois.add("anyone");
        submitForm.setAnswer("muc#roomconfig_whois", whois);
        List<String> maxusers = new ArrayList<String>();
        // maxUsers is written as its decimal string, for example 0 becomes "0".
        maxusers.add(maxUsers + "");
        submitForm.setAnswer("muc#roomconfig_maxusers", maxusers);
        // The room configuration is applied only by this send; an exception here propagates with
        // members never returned.
        muc.sendConfigurationForm(submitForm);

        return members;
    }

}
