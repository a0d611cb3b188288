/*
 * Represents one chat message that is stored as a row of the chat table, passed between Android
 * components as a Parcel, and shown as a list row. mapPersistable and toContentValues convert to
 * and from columns, while writeToParcel and the Parcel constructor mirror each other field by
 * field. getItemType picks the list layout from the attached media, location, contact or post.
 * Delivery status lives both as the DeliveryStatus enum and as its ordinal in eventItem:
 * setDeliveryStatus(DeliveryStatus) writes both, and reads fill eventItem and then derive the enum
 * from it.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.synozo.android.adpaters.ListViewItem;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Message;

public class RenvetoMessage implements Persistable, Parcelable, ListViewItem {
	/**
	 * mapPersistable reads these columns by position 0 to 12, so the order here must match its
	 * indexes.
	 */
	private static final String[] SELECT_LIST = { "message",
			"sender_jid", "chat_window_id", "time",
			"contact_id", "is_outgoing",
			"id", "message_type", "delivery_status",
			"receipt_id", "flag", "post_id", "post_content"};

	/**
	 * Android uses this to rebuild a message from a Parcel through the Parcel constructor.
	 * newArray only allocates an array of nulls.
	 */
	public static final Parcelable.Creator<RenvetoMessage> CREATOR = new Parcelable.Creator<RenvetoMessage>() {
		@Override
		public RenvetoMessage createFromParcel(Parcel source) {
			return new RenvetoMessage(source);
		}

		@Override
		public RenvetoMessage[] newArray(int size) {
			return new RenvetoMessage[size];
		}
	};

	/**
	 * -1 marks a message that has not yet been given an id through setId.
	 */
	private long id = -1;
	private String subject;
	private String body;
	private String to;
	private String from;
	private double timeStamp;
	private int contactId;
	private boolean isOutGoing = true;
	private int messageType = ListViewItem.ChatMessage;

	private ChatWindow chatWindow;

	private DeliveryStatus deliveryStatus = DeliveryStatus.DEFAULT;
	private Message.Type type;
	/**
	 * Holds the DeliveryStatus ordinal, for example 3 for READ. This is the value written to the
	 * delivery_status column and to the Parcel.
	 */
	private int eventItem;
	private String receiptId;
	private boolean isFlag;
	private Media media;
	private RenvetoLocation renvetoLocation;
	private boolean selected;
	private boolean showUserName;
	private boolean showAvatar;
	private boolean sameDuration;
	private ShareContactBean sharedContact;
	private String postId; 
	private MyPost post;
	private String postContent;
	private RenvetoCall renvetoCall;

	public static final String[] getSelectList() {
		return SELECT_LIST;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isShowUserName() {
		return showUserName;
	}

	public void setShowUserName(boolean showUser) {
		this.showUserName = showUser;
	}

	public boolean isShowAvatar() {
		return showAvatar;
	}

	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}

	public boolean isSameDuration() {
		return sameDuration;
	}

	public void setSameDuration(boolean sameDuration) {
		this.sameDuration = sameDuration;
	}

	/**
	 * The argument is cast, so anything that is not a ShareContactBean throws ClassCastException.
	 * This overload also accepts the result of Parcel.readSerializable directly.
	 */
	public void setSharedContact(Serializable shareContact) {
		this.sharedContact = (ShareContactBean) shareContact;
	}

	public ShareContactBean getSharedContact() {
		return sharedContact;
	}
	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setPost(MyPost post) {
		this.post = post;
	}

	public MyPost getPost() {
		return post;
	}
	public void setRenvetoCall(RenvetoCall renvetoCall){
		this.renvetoCall=renvetoCall;
	}
	public RenvetoCall getRenvetoCall(){
		return this.renvetoCall;
	}

	public enum DeliveryStatus {
		DEFAULT, SENT, DELIVERED, READ
	}

	public RenvetoMessage() {
	}

	/**
	 * Copies field by field but not id, subject, type or the call, so the copy keeps id -1.
	 * Because equals compares ids, the copy equals every other message with id -1. Object fields
	 * such as the chat window, media and post are shared references, not duplicates.
	 */
	public RenvetoMessage(RenvetoMessage fooMessage) {
		this.setBody(fooMessage.getBody());
		this.setFrom(fooMessage.getFrom());
		this.setTo(fooMessage.getTo());
		this.setTimeStamp(fooMessage.getTimeStamp());
		this.setContactId(fooMessage.getContactId());
		this.setOutGoing(fooMessage.isOutGoing());
		this.setMessageType(fooMessage.getMessageType());
		this.setChatWindow(fooMessage.getChatWindow());
		this.setDeliveryStatus(fooMessage.getDeliveryStatus());
		this.setReceiptId(fooMessage.getReceiptId());
		this.setIsFlag(fooMessage.isFlag());
		this.setMedia(fooMessage.getMedia());
		this.setRenvetoLocation(fooMessage.getRenvetoLocation());
		this.setSharedContact(fooMessage.getSharedContact());
		this.setPostId(fooMessage.getPostId());
		this.setPost(fooMessage.getPost());
		this.setPostContent(fooMessage.getPostContent());
	}

	/**
	 * Reads must run in exactly the order writeToParcel writes, since a Parcel has no field names.
	 * Reading a field out of place shifts every later value.
	 */
	public RenvetoMessage(Parcel in) {
		this.setId(in.readLong());
		this.setBody(in.readString());
		this.setFrom(in.readString());
		this.setTo(in.readString());
		this.setTimeStamp(in.readDouble());
		this.setContactId(in.readInt());
		// Booleans travel as a single byte, 1 for true and 0 for false.
		this.setOutGoing((in.readByte() == 0) ? false : true);
		this.setMessageType(in.readInt());
		this.setChatWindow(in.readSerializable());
		this.setEventItem(in.readInt());
		// The enum is rebuilt from the eventItem read on the previous line, so this call must come
		// after setEventItem.
		this.setDeliveryStatus();
		this.setReceiptId(in.readString());
		this.setIsFlag((in.readByte() == 0 ? false : true));
		this.setMedia(in.readSerializable());
		this.setRenvetoLocation(in.readSerializable());
		this.setSharedContact(in.readSerializable());
		this.setPostId(in.readString());
		// MyPost's own class loader is passed so the nested Parcelable can be found when it is
		// unmarshalled.
		this.setPost((MyPost) in.readParcelable(MyPost.class.getClassLoader()));
		this.setPostContent(in.readString());
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Message.Type getType() {
		return type;
	}

	public void setType(Message.Type type) {
		this.type = type;
	}
	public String getPostContent() {
		return postContent;
	}

	public void setPostContent(String postContent) {
		this.postContent = postContent;
	}
	public double getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(double timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public Object getId() {
		return this.id;
	}

	@Override
	public String getKeyColumnName() {
		return "id";
	}

	@Override
	public void setId(long newId) {
		this.id = newId;
	}

	@Override
	public String getTableName() {
		return "chat";
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public boolean isOutGoing() {
		return isOutGoing;
	}

	public void setOutGoing(boolean outGoing) {
		this.isOutGoing = outGoing;
	}

	public ChatWindow getChatWindow() {
		return this.chatWindow;
	}

	public void setChatWindow(ChatWindow chatWindow) {
		this.chatWindow = chatWindow;
	}

	/**
	 * Overload for readSerializable results; a value of the wrong type throws ClassCastException
	 * on the cast.
	 */
	public void setChatWindow(Serializable chatWindow) {
		this.chatWindow = (ChatWindow) chatWindow;
	}

	@Override
	public String toString() {
		return "RenvetoMessage [id=" + id + ", body=" + getBody() + ", to="
				+ getTo() + ", from=" + getFrom() + ", timeStamp="
				+ timeStamp + "]";
	}

	@Override
	public ContentValues toContentValues() {
		return this.toContentValues(false);
	}

	@Override
	public ContentValues toContentValues(boolean insertPrimaryKey) {
		ContentValues cv = new ContentValues();
		cv.put("message", this.getBody());
		cv.put("sender_jid", this.getFrom());
		// chat_window_id is written only when a window is attached; otherwise the column is absent
		// from the values.
		if (chatWindow != null)
			cv.put("chat_window_id", this.getChatWindow()
					.getChatWindowId());
		// A timestamp of 0 is treated as unset and left out, so the row never gets 0 for time from
		// this method.
		if (0 != this.getTimeStamp()) {
			cv.put("time", this.getTimeStamp());
		}
		cv.put("contact_id", this.getContactId());
		// Stored as 1 or 0, and mapPersistable turns it back with == 1.
		cv.put("is_outgoing", this.isOutGoing() ? 1 : 0);

		if (insertPrimaryKey) {
			// The id column is included only on request. The no-argument overload passes false, so
			// through it the default -1 never reaches the row.
			cv.put("id", (Long) this.getId());
		}

		cv.put("message_type", this.getMessageType());
		// delivery_status stores the ordinal, not the name. For example, DELIVERED is written as
		// 2.
		cv.put("delivery_status", this.getEventItem());
		cv.put("receipt_id", this.getReceiptId());
		cv.put("flag", this.isFlag() ? 1 : 0);
		cv.put("post_id", getPostId());
		cv.put("post_content", this.getPostContent());
		return cv;
	}

	@Override
	public void mapPersistable(Cursor cv) {
		// A one-column cursor fills only the recipient and leaves every other field at its current
		// value.
		if (cv.getColumnCount() == 1) { // single-column query
			this.setTo(cv.getString(0));
		} else {
			this.setBody(cv.getString(0));
			this.setFrom(cv.getString(1));
			this.setTo(cv.getString(2));
			this.setTimeStamp(cv.getLong(3));
			this.setContactId(cv.getInt(4));
			this.setOutGoing(cv.getInt(5) == 1);
			this.setId(cv.getLong(6));
			this.setMessageType(cv.getInt(7));
			// The status is read as a number and then mapped to the enum. 2 becomes DELIVERED,
			// while 4 or more leaves the existing status in place (DEFAULT on a fresh object).
			this.setEventItem(cv.getInt(8));
			this.setDeliveryStatus();
			this.setReceiptId(cv.getString(9));
			this.setIsFlag(cv.getInt(10) == 1);
			this.setPostId(cv.getString(11));
			this.setPostContent(cv.getString(12));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The read order in RenvetoMessage(Parcel) must be kept in step with this list.
		dest.writeLong((Long) this.getId());
		dest.writeString(this.getBody());
		dest.writeString(this.getFrom());
		dest.writeString(this.getTo());
		dest.writeDouble(this.getTimeStamp());
		dest.writeInt(this.getContactId());
		dest.writeByte((byte) (this.isOutGoing() ? 1 : 0));
		dest.writeInt(this.getMessageType());
		// The chat window, media, location and contact are written with Java serialization, and
		// the post as a nested Parcelable.
		dest.writeSerializable(this.chatWindow);
		dest.writeInt(this.getEventItem());
		dest.writeString(this.getReceiptId());
		dest.writeByte((byte) (isFlag ? 1 : 0));
		dest.writeSerializable(this.getMedia());
		dest.writeSerializable(this.getRenvetoLocation());
		dest.writeSerializable(this.getSharedContact());
		dest.writeString(this.getPostId());
		dest.writeParcelable(this.getPost(), flags);
		dest.writeString(this.getPostContent());
	}

	/**
	 * Checks run in a fixed priority: media, then location, then shared contact, then post, then
	 * plain chat. Each match returns a send or receive variant depending on isOutGoing.
	 */
	@Override
	public int getItemType() {

		Media media = getMedia();
		if (media != null) {

			Media.FileTypes type = media.getFileType();
			// A media object of any file type other than audio, photo or video matches none of
			// these branches and falls through to return the raw message type.
			if (type.equals(Media.FileTypes.AUDIO)) {

				if (isOutGoing)
					return ListViewItem.CHAT_MESSAGE_SEND_AUDIO;
				else
					return ListViewItem.CHAT_MESSAGE_RCV_AUDIO;
			} else if (type.equals(Media.FileTypes.PHOTO)) {
				if (isOutGoing)
					return ListViewItem.CHAT_MESSAGE_SEND_PHOTO;
				else
					return ListViewItem.CHAT_MESSAGE_RCV_PHOTO;
			} else if (type.equals(Media.FileTypes.VIDEO)) {
				if (isOutGoing)
					return ListViewItem.CHAT_MESSAGE_SEND_VIDEO;
				else
					return ListViewItem.CHAT_MESSAGE_RCV_VIDEO;
			}
		} else if (getRenvetoLocation() != null) {
			if (isOutGoing)
				return ListViewItem.CHAT_MESSAGE_SEND_LOCATION;
			else
				return ListViewItem.CHAT_MESSAGE_RCV_LOCATION;
		} else if (getSharedContact() != null) {
			if (isOutGoing)
				return ListViewItem.CHAT_MESSAGE_SEND_CONTACT;
			else
				return ListViewItem.CHAT_MESSAGE_RCV_CONTACT;
		} else if (getPost() != null
				&& getMessageType() == ListViewItem.postMessage) {
			if (isOutGoing)
				return ListViewItem.CHAT_MESSAGE_SEND_POST;
			else
				return ListViewItem.CHAT_MESSAGE_RCV_POST;
		} else if (getMessageType() == ListViewItem.ChatMessage) {
			if (isOutGoing)
				return ListViewItem.CHAT_MESSAGE_SEND;
			else
				return ListViewItem.CHAT_MESSAGE_RCV;
		}
		// The fallback returns messageType itself, so a type not handled above is used directly as
		// the list item type.
		return getMessageType();
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public DeliveryStatus getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(DeliveryStatus deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
		// Keeps eventItem in step with the enum; a null status throws here.
		this.eventItem = deliveryStatus.ordinal();
	}

	private void setDeliveryStatus() {
		DeliveryStatus[] deliveryStatuses = DeliveryStatus.values();
		// The bounds check skips out-of-range numbers, so a stored value above the last constant
		// leaves the previous status unchanged.
		if (this.eventItem < deliveryStatuses.length) {
			this.deliveryStatus = deliveryStatuses[this.eventItem];
		}
	}

	public int getEventItem() {
		return eventItem;
	}

	public void setEventItem(int eventItem) {
		this.eventItem = eventItem;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	@Override
	public boolean equals(Object o) {
		// Equality depends on the id alone, so two different messages that both still hold -1
		// compare equal.
		return o instanceof RenvetoMessage && ((RenvetoMessage) o).getId().equals(this.getId());
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public void setMedia(Serializable media) {
		this.media = (Media) media;
	}

	public RenvetoLocation getRenvetoLocation() {
		return renvetoLocation;
	}

	public void setRenvetoLocation(Serializable renvetoLocation) {
		this.renvetoLocation = (RenvetoLocation) renvetoLocation;
	}

	public boolean isFlag() {
		return isFlag;
	}

	public void setIsFlag(boolean flag) {
		this.isFlag = flag;
	}

}
