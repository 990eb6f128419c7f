package com.selrilin.sdk.extentions;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMGroupManager;

import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群成员变更扩展: the kind of change, the group and, for a new group, its name and members as a
 * JSON array of {memberId, memberNick}.
 */
public class MemberUpdatedMessageExtention extends DefaultPacketExtension {

	public MemberUpdatedMessageExtention(CMGroupManager.Type type) {
		super("x", "jabber:x:MemberUpdatedMessageExtention");
		setValue("member_updated_type", type.name());
	}

	public void setGroupId(String groupId) {
		setValue("groupId", groupId);
	}

	public void setGroupName(String groupName) {
		setValue("groupName", groupName);
	}

	public void setMembers(List<CMMember> members) throws JSONException {
		JSONArray array = new JSONArray();
		for (CMMember member : members) {
			array.put(new JSONObject().put(CMMember.MEMBERID, member.getMemberId())
					.put(CMMember.MEMBERNICK, member.getMemberNick()));
		}
		setValue("members", array.toString());
	}
}
