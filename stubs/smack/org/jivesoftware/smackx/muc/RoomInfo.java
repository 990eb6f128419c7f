/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.muc;

/** What a room tells of itself: its name, subject and description. */
public class RoomInfo {
    private final String roomName;
    private final String subject;
    private final String description;

    RoomInfo(String roomName, String subject, String description) {
        this.roomName = roomName;
        this.subject = subject;
        this.description = description;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }
}
