/*
 * Routes XMPP subscription presences to the SDK's contact listener. addPresenceListener installs a
 * Presence filter that passes only subscribe, subscribed, unsubscribe and unsubscribed packets,
 * and replaces any handler registered earlier, so the static field holds one handler at a time.
 * The handler maps each type to friend-request, accepted, refused or deleted callbacks, using the
 * roster to tell a deletion apart from other unsubscriptions.
 */
package com.selrilin.sdk.business;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class DoPresenceMessage {

	private static MyLogger xyjLogger = MyLogger.getLogger("xyj");
	/**
	 * Static so that a later addPresenceListener call can remove the previous registration first,
	 * which avoids duplicate callbacks for a single presence.
	 */
	private static SingleInvitationListener invitationListener;

	// 添加联系人监听
	public static void addPresenceListener(XMPPConnection connection){
		// A null connection is ignored and any existing handler stays registered.
		if(connection == null){
			return;
		}
		PacketTypeFilter filter = new PacketTypeFilter(Presence.class){
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Presence){
					Presence presence = (Presence) packet;
					// subscribed(添加好友同意)   subscribe（添加好友请求）  unsubscribed（删除好友）  unsubscribe（删除好友）
					if(presence.getType().equals(Presence.Type.subscribed) ||
							presence.getType().equals(Presence.Type.subscribe) ||
							presence.getType().equals(Presence.Type.unsubscribed) ||
							presence.getType().equals(Presence.Type.unsubscribe)){
						return true;
					}
				}
				return false;
			}
		};
		if(invitationListener != null){
			connection.removePacketListener(invitationListener);
		}
		invitationListener = new SingleInvitationListener();
		connection.addPacketListener(invitationListener,filter);
	}

	// 添加联系人监听
	private static class SingleInvitationListener implements PacketListener {
		@Override
		public void processPacket(Packet packet) {
			if (packet instanceof Presence) {
				processRosterPresence((Presence) packet);
			}
		}

		/**
		 * 好友状态
		 *
		 * @param presence
		 */
		void processRosterPresence(Presence presence) {
			// The listener is looked up for every packet, so a replacement applies from the next
			// presence; when it is null, events are only logged.
			CMContactListener contactListener = CMIMHelper.getCmContactManager().getCMContactListener();
			Presence.Type type = presence.getType();
			XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
			if (type != null) {
				switch (type) {
					case subscribe:
						xyjLogger.d(presence.getFrom() + "请求加你为好友");
						if(contactListener != null){
							// The presence status is passed on as the request text, and the user
							// name is derived from the sender's id.
							contactListener.onContactInvited(SdkUtils.getUserNameFromUserId(presence.getFrom()),presence.getStatus());
						}
						break;
					case subscribed:
						xyjLogger.d(presence.getFrom() + "同意你的加好友请求");
						if(contactListener != null){
							// An acceptance fires onContactAgreed first and then onContactAdded
							// for the same user.
							contactListener.onContactAgreed(SdkUtils.getUserNameFromUserId(presence.getFrom()));
							contactListener.onContactAdded(SdkUtils.getUserNameFromUserId(presence.getFrom()));
						}
						break;
					case unsubscribed:
						// A status of exactly "[REFUSE]" marks a rejected request; any other
						// unsubscribed presence counts as a deletion only while the sender is
						// still in the roster.
						if (presence.getStatus() != null && presence.getStatus().equals("[REFUSE]")) {
							xyjLogger.d(presence.getFrom() + "拒绝你的好友请求");
							if(contactListener != null){
								contactListener.onContactRefused(SdkUtils.getUserNameFromUserId(presence.getFrom()));
							}
						} else if (connection.getRoster().getEntry(presence.getFrom()) != null && contactListener != null) {
							xyjLogger.d("删除了我");
							contactListener.onContactDeleted(SdkUtils.getUserNameFromUserId(presence.getFrom()));
						}
						break;
					case unsubscribe:
						RosterEntry entry = connection.getRoster().getEntry(presence.getFrom());
						// An entry of type none has no subscription in either direction, so this
						// unsubscribe is reported as a deletion; without an entry nothing is
						// reported.
						if (entry != null && entry.getType() == RosterPacket.ItemType.none) {
							if(contactListener != null){
								xyjLogger.d("删除了我！");
								contactListener.onContactDeleted(SdkUtils.getUserNameFromUserId(presence.getFrom()));
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
