/*
 * Models one conversation as a row of the chat_window table, plus a few values held only in
 * memory. mapPersistable loads a row by reading columns by position in SELECT_LIST order, and
 * toContentValues saves one by writing columns by name; when a column is added, both must stay in
 * step with that list. Enums are stored by ordinal and booleans as 1 or 0. getNickname supplies a
 * fallback from the source JID, and that fallback is what gets saved when no nickname was set.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.util.XmppStringUtils;

public class ChatWindow implements Persistable, Serializable {

    private static final long serialVersionUID = 144595593051076060L;

    /**
     * Each entry's position is the cursor index mapPersistable uses, from chat_window_id at 0 to
     * is_sent at 29. Inserting a column in the middle shifts every later index.
     */
    private static final String SELECT_LIST[] = {
        "chat_window_id",
        "source_jid",
        "last_access",
        "status",
        "status_update_time",
        "chat_type",
        "last_message_time",
        "nickname",
        "is_start",
        "is_left",
        "is_favourite",
        "is_owned",
        "chat_state",
        "last_seen",
        "last_message",
        "photo_hash",
        "mute",
        "color",
        "created_date",
        "created_by",
        "should_send_location",
        "start_time",
        "duration",
        "receiving_start_time",
        "receiving_duration",
        "is_two_way",
        "notification_sound",
        "draft_message",
        "blocked",
        "is_sent"
    };

    public static final String[] getSelectList() {
        return SELECT_LIST;
    }

    @Override
    public String getKeyColumnName() {
        return "chat_window_id";
    }

    @Override
    public String getTableName() {
        return "chat_window";
    }

    /**
     * Stored by ordinal in chat_type, so only appending new values keeps the meaning of saved
     * rows; for example, GROUP is saved as 1.
     */
    public static enum ChatType {
        INDIVIDUAL, GROUP, BROADCAST,BOT, DCHAT
    }

    /**
     * Stored by ordinal in the chat_state column, not in the chatState field; reordering these
     * values changes what saved rows mean.
     */
    public static enum ChatStatus {
        DEFAULT, TEMP,CREATED,ROOMCREATED,FAILED,RETRY
    }

    private String sourceJid;
    private double lastAccess;
    private String status;
    private long statusUpdateTime;
    private double last_message_time;
    private String nickname;
    private String createdBy;
    private long createDate;
    private String color;
    /**
     * parentId, sequence and chatId are neither written by toContentValues nor read by
     * mapPersistable, so they exist only in memory and in serialized copies.
     */
    private long parentId;
    private int sequence;

    private long chatId;
    private String notificationSound;
    private long lastSeen;
    private String lastMessage;
    private String photoHash;
    private boolean blocked;
    private String draftMessage;
	private boolean isMute;

    private boolean shouldSendLocation;
    private double startTime;
    private double duration;
    private double rcvngStartTime;
    private double rcvngDuration;


    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public double getRcvngStartTime() {
        return rcvngStartTime;
    }

    public void setRcvngStartTime(double rcvngStartTime) {
        this.rcvngStartTime = rcvngStartTime;
    }

    public double getRcvngDuration() {
        return rcvngDuration;
    }

    public void setRcvngDuration(double rcvngDuration) {
        this.rcvngDuration = rcvngDuration;
    }


    private boolean twoWay;

	private boolean isFavourite;
    private boolean isStarted;
    private boolean isLeft;
    /**
     * With these defaults, a newly built window is an individual chat with DEFAULT status until
     * one of them is changed.
     */
    private ChatType chatType = ChatType.INDIVIDUAL;
    private ChatStatus chatStatus = ChatStatus.DEFAULT;

    private boolean isOwned;

    /**
     * Held in memory only; neither persistence method reads or writes it.
     */
    private ChatState chatState;

    /**
     * Not persisted either; it lives only on this instance.
     */
    private String lastMessageSender;

    /**
     * @return the lastMessageSender
     */
    public String getLastMessageSender() {
        return lastMessageSender;
    }

    /**
     * @param lastMessageSender the lastMessageSender to set
     */
    public void setLastMessageSender(String lastMessageSender) {
        this.lastMessageSender = lastMessageSender;
    }

    public boolean isTwoWay() {
        return twoWay;
    }

    public void setTwoWay(boolean twoWay) {
        this.twoWay = twoWay;
    }


    /**
     * @return the blocked
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
     * @param blocked the blocked to set
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getDraftMessage() {
        return draftMessage;
    }

    public void setDraftMessage(String draftMessage) {
        this.draftMessage = draftMessage;
    }

    public String getNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(String notificationSound) {
        this.notificationSound = notificationSound;
    }


    public void setChatState(ChatState chatState) {
        this.chatState = chatState;
    }

    public ChatState getChatState() {
        return chatState;
    }

    public ChatWindow() {

    }

    public ChatWindow(String sourceJid) {
        setSourceJid(sourceJid);
    }


    public boolean isShouldSendLocation() {
        return shouldSendLocation;
    }

    public void setShouldSendLocation(boolean shouldSendLocation) {
        this.shouldSendLocation = shouldSendLocation;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * 0 means the window has no row id yet, and toContentValues leaves the key column out in that
     * case.
     */
    private long chatWindowId = 0;

    @Override
    public void setId(long id) {
        chatWindowId = id;
    }

    @Override
    public Object getId() {
        return chatWindowId;
    }

    public long getChatWindowId() {
        return chatWindowId;
    }

    public void setChatWindowId(long chatWindowId) {
        this.chatWindowId = chatWindowId;
    }

    public String getSourceJid() {
        return sourceJid;
    }

    public void setSourceJid(String sourceJid) {
        this.sourceJid = sourceJid;
    }

    public double getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(double lastAccess) {
        this.lastAccess = lastAccess;
    }


    @Override
    public String toString() {
        return "ChatWindow [chatWindowId=" + chatWindowId + ", sourceJid="
            + sourceJid + "]";
    }

    @Override
    public ContentValues toContentValues() {
        // The no-argument form includes the key column whenever the id is nonzero.
        return toContentValues(true);
    }

    @Override
    public ContentValues toContentValues(boolean includeId) {
        ContentValues cv = new ContentValues();
        cv.put("source_jid", getSourceJid());
        cv.put("last_access", getLastAccess());
        cv.put("status", getStatus());
        cv.put("status_update_time", getStatusUpdateTime());
        cv.put("chat_type", getChatType().ordinal());
        cv.put("last_message_time", getLastMessageTime());
        // getNickname, not the field, is written, so a null nickname is saved as the local part of
        // the source JID.
        cv.put("nickname", getNickname());
        // Reads the field directly; isStarted() would return the same value.
        cv.put("is_start", isStarted ? 1 : 0);
        cv.put("is_left", isLeft() ? 1 : 0);
        cv.put("is_favourite", isFavourite() ? 1 : 0);
        cv.put("is_owned", isOwned() ? 1 : 0);
        cv.put("chat_state", getChatStatus().ordinal());
        cv.put("last_seen", getLastSeen());
        cv.put("last_message", getLastMessage());
        cv.put("photo_hash", getPhotoHash());
        cv.put("mute", isMute() ? 1 : 0);
        cv.put("color", getColor());
        cv.put("created_date", getCreateDate());
        cv.put("created_by", getCreatedBy());
        cv.put("should_send_location", isShouldSendLocation()? 1 : 0);
        cv.put("start_time", getStartTime());
        cv.put("duration", getDuration());
        cv.put("receiving_start_time", getRcvngStartTime());
        cv.put("receiving_duration", getRcvngDuration());
        cv.put("is_two_way", isTwoWay()? 1 : 0);
        cv.put("notification_sound", getNotificationSound());
        cv.put("draft_message", getDraftMessage());
        cv.put("blocked", isBlocked() ? 1 : 0);
        cv.put("is_sent", isSent() ? 1 : 0);
        // A window that still has id 0 never writes 0 as its key. A nonzero id is written only
        // when includeId is true.
        if (includeId && getChatWindowId() != 0)
            cv.put("chat_window_id", getChatWindowId());
        return cv;
    }

    @Override
    public void mapPersistable(Cursor c) {
        setChatWindowId(c.getLong(0));

        setSourceJid(c.getString(1));
        setLastAccess(c.getDouble(2));
        setStatus(c.getString(3));
        setStatusUpdateTime(c.getLong(4));
        // The stored int indexes ChatType.values(); a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        setChatType(ChatType.values()[c.getInt(5)]);
        setLastMessageTime(c.getDouble(6));
        setNickname(c.getString(7));
        // Only exactly 1 reads as true, and 0 or any other integer reads as false; the same rule
        // holds for every boolean column below.
        setStarted(c.getInt(8) == 1);
        setLeft(c.getInt(9) == 1);
        setFavourite(c.getInt(10) == 1);
        setOwned(c.getInt(11) == 1);
        // Reads the chat_state column as a ChatStatus ordinal from 0 to 5; any other value throws
        // ArrayIndexOutOfBoundsException.
        setChatStatus(ChatStatus.values()[c.getInt(12)]);
        setLastSeen(c.getLong(13));
        setLastMessage(c.getString(14));
        setPhotoHash(c.getString(15));
        setIsMute(c.getInt(16) == 1);
        setColor(c.getString(17));
        setCreateDate(c.getLong(18));
        setCreatedBy(c.getString(19));
        setShouldSendLocation((c.getInt(20)) == 1);
        setStartTime(c.getDouble(21));
        setDuration(c.getDouble(22));
        setRcvngStartTime(c.getDouble(23));
        setRcvngDuration(c.getDouble(24));
        setTwoWay((c.getInt(25)) == 1);
        setNotificationSound(c.getString(26));
        setDraftMessage(c.getString(27));
        setBlocked(c.getInt(28) == 1);
        setSent(c.getInt(29)==1);

    }

    /**
     * These type checks call equals on chatType, so they require it to be non-null, as it is by
     * default and after mapPersistable.
     */
    public boolean isGroupChat() {
        return this.chatType.equals(ChatType.GROUP);
    }

    public boolean isDChat() {
        return this.chatType.equals(ChatType.DCHAT);
    }

    public boolean isIndividualChat(){
    	return this.chatType.equals(ChatType.INDIVIDUAL);
    }

    public boolean isBroadCastChat(){
    	return this.chatType.equals(ChatType.BROADCAST);
    }

    /**
     * Only group and broadcast have shorthand setters; the other types are set through
     * setChatType.
     */
    public void setGroupChat(){
    	this.chatType = ChatType.GROUP;
    }

    public void setBroadCastChat(){
    	this.chatType = ChatType.BROADCAST;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStatusUpdateTime() {
        return statusUpdateTime;
    }

    public void setStatusUpdateTime(long statusUpdateTime) {
        this.statusUpdateTime = statusUpdateTime;
    }

    public double getLastMessageTime() {
        return last_message_time;
    }

    public void setLastMessageTime(double last_message_time) {
        this.last_message_time = last_message_time;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }


    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

     public boolean isMute() {
        return isMute;
    }

    public void setIsMute(boolean isMute) {
        this.isMute = isMute;
    }


    public String getNickname() {
        // Falls back to the local part of the source JID, so user@host gives user. A non-null
        // nickname, even an empty one, is returned as is.
        if(nickname==null){
            return XmppStringUtils.parseLocalpart(getSourceJid());
        }
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }


    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public boolean isLeft() {
        return isLeft;
    }

    public void setLeft(boolean isLeft) {
        this.isLeft = isLeft;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public boolean isOwned() {
        return isOwned;
    }

    public void setOwned(boolean isOwned) {
        this.isOwned = isOwned;
    }

    public ChatStatus getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(ChatStatus chatStatus) {
        this.chatStatus = chatStatus;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

    /**
     * Persisted as the is_sent column, the last entry in SELECT_LIST at index 29.
     */
    private boolean sent;

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

}
