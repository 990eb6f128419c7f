/*
 * A chat message carrying chat type, recipient text, sender and nickname, status, body, local id,
 * content type, direction, Smack packet id, time, guid, progress, group info, a key-value
 * attribute table and an extra string. The constructors that take a MessageBody without a content
 * type work that type out from the body's class, and the list constructor joins recipients with
 * spaces and fixes chatType to 2. The class is Parcelable, and writeToParcel and the private
 * Parcel constructor must keep exactly the same field order. getMessageBody never returns null,
 * because it makes an empty body whose content is null when none is set.
 */
package com.selrilin.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;

import java.util.Hashtable;
import java.util.List;

/**
 * 消息类
 * 
 */
public class CMMessage implements Parcelable {
	/**
	 * Marker for an unassigned local id; id keeps this value unless the full constructor, setId or
	 * unparcelling sets it.
	 */
	public final static int PREPARED = -1;
	/**
	 * 消息所属会话类型，默认 -1 代表未准备好。
	 */
	private int chatType = -1;
	/**
	 * 若为单聊OR群聊，则是用户名 若为群发，则是多个空格分开的用户名
	 */
	private String to;
	/**
	 * 消息发送者
	 */
	private String from;
	/**
	 * 消息状态
	 */
	private int status;
	/**
	 * 消息内容
	 */
	private MessageBody messageBody;
	/**
	 * 消息ID
	 */
	private int id = PREPARED;
	/**
	 * 消息类型
	 */
	private int contentType;
	/**
	 * 发送或者接收标志
	 */
	private int sendOrRecv;
	/**
	 * SmackID，是SMACK中发送包的ID
	 */
	private String packetId;
	/**
	 * 发送或接收消息的时间戳
	 */
	private long time;
	/**
	 * 消息唯一ID
	 */
	private long guid;

	/**
	 * 消息发送接收进度
	 */
	private transient int progress = 0;

	private GroupInfo groupInfo;

	private Hashtable<String, Object> attributes = null;
	private String extra;

	/**
	 * Unlike the other body constructors, contentType is taken from the caller and not worked out
	 * from messageBody, so the caller must keep the two consistent.
	 */
	public CMMessage(int chatType, String to, MessageBody messageBody, int id, int sendOrRecv, int contentType,
			int status, long time) {
		this.chatType = chatType;
		this.to = to;
		this.messageBody = messageBody;
		this.id = id;
		this.sendOrRecv = sendOrRecv;
		this.contentType = contentType;
		this.status = status;
		this.time = time;
	}

	/**
	 * @param chatType 消息所属会话类型
	 * @param to 若为单聊OR群聊，则是用户名 若为群发，则是多个空格分开的用户名
	 * @param messageBody 消息内容
	 */
	public CMMessage(int chatType, String to, MessageBody messageBody) {
		this.chatType = chatType;
		this.to = to;
		initContentType(messageBody);
	}

	/**
	 * 自定义群发消息请调用此方法
	 * 
	 * @param toList 接收者列表，拼接时多个人之间用空格隔开
	 * @param messageBody 消息内容
	 */
	public CMMessage(List<String> toList, MessageBody messageBody) {
		// A null or empty list throws IllegalArgumentException and a null or empty entry throws
		// NullPointerException, both before any field is set.
		if (toList == null || toList.isEmpty())
			throw new IllegalArgumentException("接收者不能为空");
		StringBuilder sb = new StringBuilder();
		for (String to : toList) {
			if (TextUtils.isEmpty(to))
				throw new NullPointerException("接收者中存在为空的对象");
			sb.append(to + " ");
		}
		// 删除最后一个空格
		sb.deleteCharAt(sb.length() - 1);
		this.chatType = 2;
		this.to = sb.toString();
		initContentType(messageBody);
	}

	/**
	 * 公众号消息构造函数
	 * 
	 * @param sourceUser 公众号账户名
	 * @param bizType 自定义业务类型
	 * @param extraData 自定义数据，业务定义
	 */
	public static CMMessage buildBizMessage(String sourceUser, String bizType, String extraData) {
		// BizMessageBody throws when bizType is null; the message gets chatType 2, the account
		// name as recipient and, through initContentType, contentType 0.
		MessageBody messageBody = new BizMessageBody(bizType, extraData);
		return new CMMessage(2, sourceUser, messageBody);
	}

	private void initContentType(MessageBody messageBody) {
		this.messageBody = messageBody;
		// The checks run in order and the first match wins, so if one listed body type extends
		// another, the earlier branch decides; a null or unlisted body leaves contentType at its
		// initial 0, the same code a text body gets.
		if (messageBody instanceof TextMessageBody || messageBody instanceof BizMessageBody) {	// 公众号消息类型也是文本消息
			this.contentType = 0;
		} else if (messageBody instanceof RichTextMessageBody) {
			this.contentType = 13;
		} else if (messageBody instanceof AtTextMessageBody) {
			this.contentType = 11;
		} else if (messageBody instanceof SMSMessageBody) {
			this.contentType = 8;
		} else if (messageBody instanceof AudioMessageBody) {
			this.contentType = 2;
		} else if (messageBody instanceof ImageMessageBody) {
			this.contentType = 1;
		} else if (messageBody instanceof VideoMessageBody) {
			this.contentType = 4;
		} else if (messageBody instanceof VoiceMailMessageBody) {
			this.contentType = 9;
		} else if (messageBody instanceof LocationMessageBody) {
			this.contentType = 10;
		} else if (messageBody instanceof FileMessageBody) {
			this.contentType = 6;
		}
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getExtra() {
		return extra;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

	/**
	 * The table is created on the first set; Hashtable throws NullPointerException for a null key
	 * or value.
	 */
	public void setAttribute(String key, Object value) {
		if (attributes == null)
			attributes = new Hashtable<String, Object>();
		attributes.put(key, value);
	}

	/**
	 * 可能返回 null，请小心使用
	 */
	public Object getAttribute(String key) {
		if (attributes == null)
			return null;
		return attributes.get(key);
	}

	/**
	 * 发送或者接收时的进度条,最大值为99
	 */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Values of 100 or more are stored as 99, so 150 becomes 99 and 100 becomes 99, while
		// negative values are kept. The field is transient for Java serialisation, but
		// writeToParcel still writes it.
		this.progress = progress >= 100 ? 99 : progress;
	}

	public String getFromNick() {
		return fromNick;
	}

	public void setFromNick(String fromNick) {
		this.fromNick = fromNick;
	}

	private String fromNick;

	/**
	 * Only packetId is set; chatType stays -1, id stays PREPARED and the body stays null until the
	 * setters fill them.
	 */
	public CMMessage(String packetId) {
		this.packetId = packetId;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public int getSendOrRecv() {
		return sendOrRecv;
	}

	public void setSendOrRecv(int sendOrRecv) {
		this.sendOrRecv = sendOrRecv;
	}

	public int getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public MessageBody getMessageBody() {
		// A new empty body is returned on each call and not stored, so callers never get null, but
		// anything they change on the returned body is lost.
		if (messageBody == null) {
			return new MessageBody() {
				@Override
				public void writeToParcel(Parcel dest, int flags) {
				}

				@Override
				public int describeContents() {
					return 0;
				}

				@Override
				public String getContent() {
					return null;
				}

			};
		}
		return messageBody;
	}

	public void setMessageBody(MessageBody messageBody) {
		this.messageBody = messageBody;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added or moved in one
	 * place must be changed in the other, or every later value is read wrongly.
	 */
	private CMMessage(Parcel in) {
		id = in.readInt();
		packetId = in.readString();
		from = in.readString();
		fromNick = in.readString();
		to = in.readString();
		sendOrRecv = in.readInt();
		contentType = in.readInt();
		chatType = in.readInt();
		status = in.readInt();
		// same order as writeToParcel: time, then guid
		time = in.readLong();
		guid = in.readLong();
		progress = in.readInt();
		extra = in.readString();
		// The body is restored through the CREATOR of its concrete Parcelable class, looked up
		// with this class's loader.
		messageBody = in.readParcelable(CMMessage.class.getClassLoader());
		groupInfo = in.readParcelable(GroupInfo.class.getClassLoader());
		// The table always comes back non-null and is empty when the sender's table was null.
		attributes = new Hashtable<String, Object>();
		in.readMap(attributes, null);
	}

	public static final Parcelable.Creator<CMMessage> CREATOR = new Parcelable.Creator<CMMessage>() {
		public CMMessage createFromParcel(Parcel in) {
			return new CMMessage(in);
		}

		public CMMessage[] newArray(int size) {
			return new CMMessage[size];
		}
	};

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(packetId);
		dest.writeString(from);
		dest.writeString(fromNick);
		dest.writeString(to);
		dest.writeInt(sendOrRecv);
		dest.writeInt(contentType);
		dest.writeInt(chatType);
		dest.writeInt(status);
		dest.writeLong(time);
		dest.writeLong(guid);
		dest.writeInt(progress);
		dest.writeString(extra);
		dest.writeParcelable(messageBody, flags);
		dest.writeParcelable(groupInfo, flags);
		// Every attribute value must be a type Parcel can write, or writing the map throws a
		// RuntimeException.
		dest.writeMap(attributes);
	}

}
