/*
 * Carries a group-creation event, and its nested provider builds a CMGroup from an XML extension.
 * The parser reads groupId and groupName as text and collects one member per occupant item. It
 * attaches that member list to the group only when the closing x tag arrives, and that tag also
 * ends parsing.
 */
package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 创建群组的消息实体
 */
public class CreateGroupMessage extends GroupInfo {

	
	private CMGroup group;

	
	public CreateGroupMessage(String groupId, CMGroup group) {
		super(groupId);
		this.group=group;
	}
	
	public CMGroup getGroup() {
		return group;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
	
	
	public static class CreateGroupProvider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			CMGroup group=new CMGroup();
			List<CMMember> members=new ArrayList<CMMember>();
			boolean done = false;
			boolean occupantsDone = false;
			String username=null;
			String nickname=null;
			// Reads event by event until the closing x tag; start tags other than groupId,
			// groupName and occupants are skipped.
			while (!done) {
				parser.next();
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					String itemTag=parser.getName();
					if (itemTag!=null&&itemTag.equals("groupId")) {
							group.setGroupId(parser.nextText());
					}else if(itemTag!=null&&itemTag.equals("groupName")){
						group.setGroupName(parser.nextText());
					}else if(itemTag!=null&&itemTag.equals("occupants")){
						// Stops at the first event that is neither an item start tag nor an item
						// end tag.
						while(!occupantsDone){
							int eventType=parser.next();
							if (eventType==XmlPullParser.START_TAG && "item".equals(parser.getName())) {
								nickname=parser.getAttributeValue(null, "nickname");
								int blankIndex =nickname.indexOf(" ");
								
								// "nickname" holds "<username> <nickname>" when a space is present,
								// else the username alone
								if(blankIndex!=-1){
									// For the attribute "u1 Team Lead", blankIndex is 2, giving
									// username "u1" and nickname "Team Lead"; only the first space
									// splits the value.
									username=nickname.substring(0, blankIndex);
									nickname=nickname.substring(blankIndex+1, nickname.length());
								}else{
									username=nickname;
									nickname=null;
								}
							}else if(eventType==XmlPullParser.END_TAG && "item".equals(parser.getName())){
								// A member is created at the item end tag, from the username and
								// nickname set at that item's start tag.
								CMMember member=new CMMember(username, nickname);
								members.add(member);
							}else{
								occupantsDone=true;
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("x")) {
						group.setMembers(members);
						done = true;
					}
					break;

				default:
					break;
				}
			}
			return group;
		}
	}
	
	
	
}
