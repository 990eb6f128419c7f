/*
 * Exercises the group jobs of CMGroupManager: creation, listing and info, rename, nicknames,
 * invitations, kicks and exits, transfer, destruction and group messages. setUp registers six
 * users with one shared password, so Apps.listenAs can switch between them. Each switch logs out
 * and back in with fresh listeners. Group calls mostly answer synchronously or throw, and notices
 * are checked through the Messages recorder that listenAs returns.
 */
package com.selrilin.sdk;

import static com.selrilin.sdk.Apps.listenAs;
import static com.selrilin.sdk.Apps.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.InvitationMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMGroupManager;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.standin.StandInServers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The group jobs of CMIMHelper.getCmGroupManager(). Members are told while offline and get the
 * notice when they next log in, so each check logs in as the member with one notice waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Before
    public void setUp() throws Exception {
        Apps.init();
        for (String user : new String[] {"alice", "bob", "carol", "dave", "erin", "malice"}) {
            // Every account uses secret1 because listenAs always logs in with that password. Each
            // nickname equals the user name.
            StandInServers.addAccount(node(user), "secret1", user, null);
        }
    }

    @After
    public void tearDown() {
        CMIMHelper.getCmAccountManager().doLogOut();
    }

    private static CMGroupManager groups() {
        return CMIMHelper.getCmGroupManager();
    }

    /** As alice, creates "Team" with the members "id nick". */
    private static String createTeam(String... members) throws Exception {
        listenAs("alice");
        List<CMMember> list = new ArrayList<CMMember>();
        for (String member : members) {
            // Each "id nick" string is split at its space into member id and nickname, so a
            // nickname must not itself contain a space here.
            list.add(new CMMember(member.split(" ")[0], member.split(" ")[1]));
        }
        // alice's own nickname in the group is Ally. createGroup returns the new group directly.
        return groups().createGroup("Team", "our team", "Ally", list).getGroupId();
    }

    private static List<String> ids(List<CMMember> members) {
        List<String> ids = new ArrayList<String>();
        for (CMMember member : members) {
            ids.add(member.getMemberId());
        }
        return ids;
    }

    /** The caller's group of this id in the server's list, or null. */
    private static CMGroup listed(String groupId) throws Exception {
        for (CMGroup group : groupList()) {
            if (group.getGroupId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    private static List<CMGroup> groupList() throws Exception {
        final List<CMGroup> found = new ArrayList<CMGroup>();
        final boolean[] done = {false};
        groups().getGroupListFromServer(new CMChatListener.OnGroupListener() {
            public void onSuccess(List<CMGroup> cmGroups) {
                found.addAll(cmGroups);
                done[0] = true;
            }

            public void onFailed(String msg) {
                fail(msg);
            }
        });
        // Asserted straight after the call without waiting, so getGroupListFromServer must run its
        // callback before it returns. A failure fails the test from inside the callback.
        assertTrue(done[0]);
        return found;
    }

    @Test
    public void createGroupTellsEachMember() throws Exception {
        String team = createTeam("bob Bobby", "carol Caro");
        // The server lists the owner first, followed by the members in the order they were given.
        assertEquals(Arrays.asList("alice", "bob", "carol"), ids(groups().getGroupMembersfromServer(team)));
        assertEquals("Ally", groups().getGroupMembersfromServer(team).get(0).getMemberNick());
        HashMap<String, String> pair = new HashMap<String, String>();
        pair.put("dave", "Dave");
        // createGroup also accepts a map from member id to nickname.
        groups().createGroup("Pair", "", "Ally", pair);
        try {
            // A member list holding only the creator counts as no members and is refused with the
            // shown message.
            groups().createGroup("Solo", "", "Ally", Arrays.asList(new CMMember("alice", "Ally")));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("请至少选择1个群成员", expected.getMessage());
        }
        try {
            // A member id containing a space is refused as well.
            groups().createGroup("Bad", "", "Ally", Arrays.asList(new CMMember("no one", "X")));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        CMGroup told = (CMGroup) listenAs("bob").await("created: Team");
        assertEquals(team, told.getGroupId());
        // bob's creation notice lists the invited members only, without the owner alice.
        assertEquals(Arrays.asList("bob", "carol"), ids(told.getMembers()));
        assertEquals("Caro", told.getMembers().get(1).getMemberNick());
        listenAs("dave").await("created: Pair");
    }

    @Test
    public void groupListAndInfo() throws Exception {
        String team = createTeam("bob Bobby");
        // Mute is the caller's own setting and shows up in the server's group list. The second
        // check confirms that it switches back.
        groups().muteNotifications(team, true);
        assertEquals("Team", listed(team).getGroupName());
        assertTrue(listed(team).isMute());
        groups().muteNotifications(team, false);
        assertFalse(listed(team).isMute());
        assertEquals("alice", groups().getGroupOwnerfromServer(team).getMemberId());
        assertEquals("Team", groups().getGroupNamefromServer(team));
    }

    @Test
    public void renameAndNickChangeAreTold() throws Exception {
        String team = createTeam("bob Bobby");
        // bob consumes the creation notice first, so that the next check finds the rename notice
        // waiting alone.
        listenAs("bob").await("created");
        listenAs("alice");
        groups().changeGroupName(team, "Crew");
        assertEquals("Crew", groups().getGroupNamefromServer(team));
        listenAs("bob").await("name: Crew");
        listenAs("alice");
        groups().changeNickname(team, "Boss");
        try {
            // A blank nickname is refused with IllegalArgumentException.
            groups().changeNickname(team, " ");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        listenAs("bob").await("nick: Boss");
    }

    @Test
    public void invitations() throws Exception {
        String team = createTeam("bob Bobby");
        listenAs("bob").await("created");
        listenAs("alice");
        CMMember dave = new CMMember("dave", "Dave");
        dave.setNeedApprovalRequired(true);
        CMMember erin = new CMMember("erin", "Erin");
        erin.setNeedApprovalRequired(true);
        groups().inviteMembersToGroup(team, Arrays.asList(new CMMember("carol", "Caro"), dave, erin));
        // Members flagged as needing approval get an invitation instead. carol has no flag and is
        // added at once, so bob is told of exactly one addition.
        assertEquals("added: 1", listenAs("bob").event("added"));

        CMMessage invited = (CMMessage) listenAs("dave").await("invitation: alice");
        assertEquals(InvitationMessage.Type.invitationReceived, ((InvitationMessage) invited.getGroupInfo()).getType());
        // dave, now logged in through listenAs, accepts alice's invitation. alice is told with an
        // invitationAccpted notice, and dave appears among the members.
        groups().dealGroupInvitation(team, "alice", true);
        CMMessage accepted = (CMMessage) listenAs("alice").await("invitation: dave");
        assertEquals(InvitationMessage.Type.invitationAccpted, ((InvitationMessage) accepted.getGroupInfo()).getType());
        assertTrue(ids(groups().getGroupMembersfromServer(team)).contains("dave"));

        listenAs("erin").await("invitation: alice");
        // erin declines, so alice gets invitationDeclined and erin stays out of the member list.
        groups().dealGroupInvitation(team, "alice", false);
        CMMessage declined = (CMMessage) listenAs("alice").await("invitation: erin");
        assertEquals(InvitationMessage.Type.invitationDeclined, ((InvitationMessage) declined.getGroupInfo()).getType());
        assertFalse(ids(groups().getGroupMembersfromServer(team)).contains("erin"));

        HashMap<String, String> more = new HashMap<String, String>();
        // A nickname with a space and an ampersand must come back unchanged, both from the server
        // and in bob's added notice.
        more.put("erin", "Kar & Co");
        groups().inviteMembersToGroup(team, more);
        List<CMMember> members = groups().getGroupMembersfromServer(team);
        assertEquals("Kar & Co", members.get(ids(members).indexOf("erin")).getMemberNick());
        @SuppressWarnings("unchecked")
        List<CMMember> added = (List<CMMember>) listenAs("bob").await("added");
        assertEquals("Kar & Co", added.get(0).getMemberNick());
    }

    @Test
    public void kickAndExit() throws Exception {
        String team = createTeam("bob Bobby", "malice Mal", "dave Dave");
        listenAs("bob").await("created");
        listenAs("alice");
        groups().kickMemberFromGroup(team, "malice");
        // The kick notice names the kicked member and the member who kicked.
        assertEquals("kick: malice by alice", listenAs("bob").event("kick"));
        listenAs("dave");
        // dave leaves. The group must disappear from dave's own list at once, and bob is told of
        // the exit.
        groups().exitGroup(team);
        assertEquals(null, listed(team));
        assertEquals("exit: dave", listenAs("bob").event("exit"));
        assertEquals(Arrays.asList("alice", "bob"), ids(groups().getGroupMembersfromServer(team)));
    }

    @Test
    public void transferGroup() throws Exception {
        String team = createTeam("bob Bobby");
        listenAs("bob").await("created");
        try {
            // bob is a plain member, so his transfer is refused with XMPPErrorException.
            groups().transferGroup(team, "bob");
            fail("a member transferred the group");
        } catch (XMPPException.XMPPErrorException expected) {
        }
        listenAs("alice");
        groups().transferGroup(team, "bob");
        assertEquals("owner: bob", listenAs("bob").event("owner"));
        assertEquals("bob", groups().getGroupOwnerfromServer(team).getMemberId());
    }

    @Test
    public void destroyGroup() throws Exception {
        String team = createTeam("bob Bobby");
        listenAs("bob").await("created");
        listenAs("alice");
        groups().destroyGroup(team);
        // The destroyed notice carries the group id. Afterwards bob no longer finds the group in
        // his list.
        listenAs("bob").await("destroyed: " + team);
        assertEquals(null, listed(team));
    }

    @Test
    public void groupMessagesReachTheMembers() throws Exception {
        String team = createTeam("bob Bobby", "carol Caro");
        listenAs("bob").await("created");
        listenAs("alice");
        // Group sends use chat type 1 with the group id as the target.
        assertEquals("ok", Apps.send(new CMMessage(1, team, new TextMessageBody("hi all"))));
        // An at-text body in a one-to-one chat (type 0) is refused with the message that only
        // group chat is allowed.
        assertEquals("传入会话类型参数错误，仅能为群聊",
                Apps.send(new CMMessage(0, "bob", new AtTextMessageBody("@bob", Arrays.asList("bob")))));
        CMMessage text = (CMMessage) listenAs("bob").await("group: alice hi all");
        assertEquals("Ally", text.getFromNick());
        assertEquals(team, text.getGroupInfo().getGroupId());

        listenAs("alice");
        assertEquals("ok", Apps.send(new CMMessage(1, team, new AtTextMessageBody("@bob look", Arrays.asList("bob")))));
        // bob is mentioned, so he receives the at-text with content type 11.
        assertEquals(11, ((CMMessage) listenAs("bob").await("group: alice @bob look")).getContentType());
        // carol is not mentioned. Her pull reports 3 waiting messages, and the newest, the
        // at-text, reaches her with a content type other than 11.
        CMMessage notMentioned = (CMMessage) listenAs("carol").await("pull: 3");
        assertEquals("@bob look", notMentioned.getMessageBody().getContent());
        assertFalse(notMentioned.getContentType() == 11);
    }
}
