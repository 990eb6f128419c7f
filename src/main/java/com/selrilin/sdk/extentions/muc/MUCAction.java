/*
 * An IQ whose child is a query element in a muc# namespace picked by the constructor's suffix,
 * listing MUC items such as affiliation or role entries. Callers build Item objects and add them
 * with addItem. getChildElementXML then writes the items in insertion order, followed by any
 * packet extensions. Every read and write of the item list synchronizes on the list itself.
 */
package com.selrilin.sdk.extentions.muc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MUCAction extends IQ {
    private List<Item> items = new ArrayList<Item>();
    /**
     * Suffix appended after muc# in the query namespace; for example "admin" gives a namespace
     * ending in muc#admin.
     */
    private String add_type = null;

    public MUCAction(String add_type) {
        this.add_type = add_type;
    }

    public static class Item {

        private String affiliation;

        private String nick;

        private String jid;

        private String actor;

        private String reason;

        private String role;

        private String silent;

        /**
         * When true, toXML adds invitee="true" to the item. Only the three-argument constructor
         * can set it.
         */
        private boolean needApprovalRequired = false;

        public boolean isNeedApprovalRequired() {
            return needApprovalRequired;
        }

        /**
         * Builds an item that carries only the silent attribute. Affiliation and role stay null,
         * so toXML leaves them out.
         */
        public Item(String silent) {
            this.silent = silent;
        }

        public String getSlient() {
            return silent;
        }

        public void setSlient(String silent) {
            this.silent = silent;
        }

        public Item(String affiliation, String role, boolean needApprovalRequired) {
            this.affiliation = affiliation;
            this.role = role;
            this.needApprovalRequired = needApprovalRequired;
        }

        public Item(String affiliation, String role) {
            this.affiliation = affiliation;
            this.role = role;
        }

        public String getActor() {
            return actor;
        }

        public String getReason() {
            return reason;
        }

        public String getAffiliation() {
            return affiliation;
        }

        public String getJid() {
            return jid;
        }

        public String getNick() {
            return nick;
        }

        public String getRole() {
            return role;
        }

        public void setActor(String actor) {
            this.actor = actor;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        /**
         * Writes each attribute only when it is set, always in the order affiliation, silent, jid,
         * invitee, nick, role. Only jid, nick, reason and actor go through
         * StringUtils.escapeForXML; affiliation, role and silent are written as given. For
         * example, affiliation "member" with role "participant" and nothing else gives <item
         * affiliation="member" role="participant"/>.
         */
        public String toXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<item");
            if (getAffiliation() != null) {
                buf.append(" affiliation=\"").append(getAffiliation()).append("\"");
            }
            if (getSlient() != null) {
                buf.append(" silent=\"").append(getSlient()).append("\"");
            }
            if (getJid() != null) {
                buf.append(" jid=\"").append(StringUtils.escapeForXML(getJid())).append("\"");
            }
            if (isNeedApprovalRequired()) {
                buf.append(" invitee=\"").append("true").append("\"");
            }
            if (getNick() != null) {
                buf.append(" nick=\"").append(StringUtils.escapeForXML(getNick())).append("\"");
            }
            if (getRole() != null) {
                buf.append(" role=\"").append(getRole()).append("\"");
            }
            // A reason or actor child needs an explicit end tag; otherwise the item closes itself.
            // When both are present, reason comes before actor.
            if (getReason() == null && getActor() == null) {
                buf.append("/>");
            } else {
                buf.append(">");
                if (getReason() != null) {
                    buf.append("<reason>").append(StringUtils.escapeForXML(getReason())).append("</reason>");
                }
                if (getActor() != null) {
                    buf.append("<actor jid=\"").append(StringUtils.escapeForXML(getActor())).append("\"/>");
                }
                buf.append("</item>");
            }
            return buf.toString();
        }
    }

    /**
     * Copies the list while holding its lock, so the caller gets a read-only snapshot that later
     * addItem calls do not change.
     */
    public List<Item> getItems() {
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<Item>(items));
        }
    }

    public void addItem(Item item) {
        synchronized (items) {
            this.items.add(item);
        }
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buff = new StringBuilder();
        buff.append("<query xmlns=\"http://jabber.org/protocol/muc#")
                .append(add_type).append("\">");
        // Holds the lock for the whole loop, so an addItem from another thread cannot change the
        // list during serialization.
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                buff.append(item.toXML());
            }
        }
        // Extensions attached to the IQ come after all items, still inside query.
        buff.append(getExtensionsXML());
        buff.append("</query>");
        return buff.toString();
    }
}
