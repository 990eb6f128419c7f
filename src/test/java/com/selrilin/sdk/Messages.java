/*
 * Records every callback of the SDK's message listener as a text event plus the object it carried,
 * in two parallel lists that share an index. Tests call await or event with a prefix. That blocks
 * through Apps.await until indexOf finds an event starting with the prefix, then reads the entry
 * at the same index. Copy-on-write lists let callbacks add entries while the test thread scans.
 * Matching always returns the earliest event, so a test expecting a second event of the same kind
 * must clear both lists first.
 */
package com.selrilin.sdk;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** A message callback that records what arrives, each event as "kind: details", with its objects. */
class Messages implements CMChatListener.CMMessageReceivedCallBack {
    /**
     * Text of each event in arrival order, e.g. "chat: alice hi bob"; index i here pairs with
     * index i in objects.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final List<Object> objects = new CopyOnWriteArrayList<Object>();

    /**
     * Adds the text before the object; both lists grow by one per callback, which keeps their
     * indexes aligned.
     */
    private void record(String event, Object object) {
        events.add(event);
        objects.add(object);
    }

    /** Waits for an event starting with prefix and returns its object. */
    Object await(final String prefix) throws Exception {
        // The condition is re-checked by Apps.await until some event matches the prefix.
        Apps.await(new Callable<Boolean>() {
            public Boolean call() {
                return indexOf(prefix) != -1;
            }
        });
        // indexOf runs again and returns the earliest match; with events "chat: alice one" then
        // "chat: alice two", prefix "chat: alice" yields the first message's object.
        return objects.get(indexOf(prefix));
    }

    /**
     * Same wait as await, but returns the whole event text, e.g. "chat: alice one" for prefix
     * "chat: alice".
     */
    String event(String prefix) throws Exception {
        await(prefix);
        return events.get(indexOf(prefix));
    }

    /**
     * Linear scan from the start, so the oldest match wins; -1 means no event has the prefix yet.
     */
    private int indexOf(String prefix) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    public void onReceivedToPullMessages(CMMessage message, int count) {
        // The count is part of the text, so a test can wait on "pull: 2"; the object is the
        // message passed with that count.
        record("pull: " + count, message);
    }

    public void onReceivedChatMessage(CMMessage message) {
        record("chat: " + message.getFrom() + " " + message.getMessageBody().getContent(), message);
    }

    public void onReceivedGroupChatMessage(CMMessage message) {
        record("group: " + message.getFrom() + " " + message.getMessageBody().getContent(), message);
    }

    public void onReceivedCreateGroupMessage(CMMessage message, CMGroup group) {
        // Stores the group, not the message, as the object, so await returns a CMGroup here.
        record("created: " + group.getGroupName(), group);
    }

    public void onReceivedExitGroupMessage(CMMessage message, String groupId) {
        record("exit: " + message.getFrom(), message);
    }

    public void onReceivedKickMemberMessage(CMMessage message, String groupId, CMMember member) {
        record("kick: " + member.getMemberId() + " by " + message.getFrom(), message);
    }

    public void onReceivedSetGroupNameMessage(CMMessage message, String groupId, String groupName) {
        record("name: " + groupName, message);
    }

    public void onReceivedMemberNickChangedMessage(CMMessage message, String groupId, String nickName) {
        record("nick: " + nickName, message);
    }

    public void onReceivedInvitationMessage(CMMessage message) {
        record("invitation: " + message.getFrom(), message);
    }

    public void onReceivedGroupDestoryedMessage(CMMessage message) {
        record("destroyed: " + message.getGroupInfo().getGroupId(), message);
    }

    public void onReceivedAddMembersMessage(CMMessage message, String groupId, List<CMMember> members) {
        // The text holds only the size; the object is the member list itself.
        record("added: " + members.size(), members);
    }

    public void onReceivedSystemMessage(SystemMessage systemMessage) {
        record("system: " + systemMessage.getType(), systemMessage);
    }

    public void onReceivedAckMessage(AckMessage ackMessage) {
        // Putting the guid in the text lets a test wait for the ack of one particular message.
        record("ack: " + ackMessage.getFrom() + " " + ackMessage.getGuid(), ackMessage);
    }

    public void onReceivedOwnerChangedMessage(CMMessage message, String groupId, CMMember member) {
        // A null member gives the text "owner: null" through string concatenation, and a null
        // object.
        record("owner: " + (member == null ? null : member.getMemberId()), member);
    }
}
