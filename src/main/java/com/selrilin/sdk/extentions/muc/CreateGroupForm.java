/*
 * Builds a data form of type submit, sent as a jabber:x:data "x" element, that configures a
 * multi-user chat room. Each setter makes one FormField with a fixed muc#roomconfig variable and
 * type, and appends it to a shared list. toXML then writes those fields inside the element in the
 * order they were added. Calling a setter twice appends a second field with the same variable; it
 * does not replace the first.
 */
package com.selrilin.sdk.extentions.muc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.FormField;

public class CreateGroupForm implements PacketExtension {
    public static final String NAMESPACE = "jabber:x:data";
    public static final String ELEMENT = "x";
    public static final String TYPE_SUBMIT = "submit";

    /**
     * Fields in insertion order. Setters only ever append to this list and nothing removes
     * entries.
     */
    private final List<FormField> fields = new ArrayList<FormField>();


    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Returns a read-only copy, so toXML iterates over a snapshot rather than the live list.
     */
    private List<FormField> getFields() {
        return Collections.unmodifiableList(new ArrayList<FormField>(fields));
    }

    public void setGroupNmae(String groupName) {
        FormField field = new FormField("muc#roomconfig_roomname");
        field.setType("text-single");
        field.addValue(groupName);
        fields.add(field);
    }

    public void setOwner(String ownerJid) {
        FormField field = new FormField("muc#roomconfig_roomowners");
        field.setType("jid-multi");
        field.addValue(ownerJid);
        fields.add(field);
    }

    /**
     * One jid-multi field holds every JID in the list. An empty list still adds the field, just
     * with no values.
     */
    public void addMember(List<String> memberJids) {
        FormField field = new FormField("muc#roomconfig_roommembers");
        field.setType("jid-multi");
        field.addValues(memberJids);
        fields.add(field);
    }

    public void addMemberApprovalRequired(List<String> memberJids)
    {
        FormField field = new FormField("muc#roomconfig_roominvitees");
        field.setType("jid-multi");
        field.addValues(memberJids);
        fields.add(field);

    }

    @Override
    public CharSequence toXML() {
        // XmlStringBuilder(this) opens the element with this extension's name and namespace. The
        // type attribute has to be written before rightAngelBracket ends the start tag.
        XmlStringBuilder buff = new XmlStringBuilder(this);
        buff.attribute("type", TYPE_SUBMIT);
        buff.rightAngelBracket();
        for (FormField field : getFields()) {
            buff.append(field.toXML());
        }
        buff.closeElement(this);
        return buff;
    }
}
