/*
 * Maps a chat call to and from rows of table renveto_call, using its string callId as the key
 * instead of a numeric id. toContentValues writes every column named in SELECT_LIST by name.
 * mapPersistable reads a cursor by column position, so it expects a cursor queried with
 * SELECT_LIST in that order. Calls sort by the time value they inherit from ChatElement.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A call shown in a chat, stored in table renveto_call and keyed by the string callId rather than by
 * a numeric id.
 */
public class RenvetoCall extends ChatElement implements Serializable, Persistable, Comparable<RenvetoCall> {

	private long id = -1;
	/**
	 * The column order here fixes the cursor indexes 0 to 8 that mapPersistable reads, so
	 * reordering one without the other shifts every field.
	 */
	private static final String[] SELECT_LIST = {
		"call_id",
		"chat_window_id",
		"handle",
		"nickname",
		"is_outgoing",
		"start_time",
		"duration",
		"received",
		"video"
	};
	public static final String[] getSelectList() {
		return SELECT_LIST;
	}
	
	/**
	 * Each new call starts with the current epoch milliseconds as text as its key until setCallId
	 * replaces it, so two calls built in the same millisecond share a key.
	 */
	private String callId = String.valueOf(System.currentTimeMillis());
	private String handle;
	private String nickname;
	private boolean outGoing, received, video;
	private double startTime, duration;
	private ChatWindow chatWindow;
	
	
	@Override
	public String getKeyColumnName() {
		return "call_id";
	}

	@Override
	public String getTableName() {
		return "renveto_call";
	}

	@Override
	public Object getId() {
		return callId;
	}

	/**
	 * Left empty because the key is callId, so a numeric id handed in by the store does not change
	 * this call.
	 */
	@Override
	public void setId(long id) {
	}

	@Override
	public ContentValues toContentValues() {
		return toContentValues(false);
	}

	/**
	 * withNullId has no effect here, and call_id is always written. is_outgoing is stored as 1 or
	 * 0, while received and video are put as Boolean values; mapPersistable reads all three back
	 * as an int equal to 1.
	 */
	@Override
	public ContentValues toContentValues(boolean withNullId) {
		ContentValues cv = new ContentValues();
		cv.put("call_id", (String) getId());
		cv.put("chat_window_id", getChatWindowId());
		cv.put("handle", getHandle());
		cv.put("nickname", getNickname());
		cv.put("is_outgoing", isOutGoing() ? 1 : 0);
		cv.put("start_time", getStartTime());
		cv.put("duration", getDuration());
		cv.put("received", isReceived());
		cv.put("video", isVideo());
		return cv;
	}

	@Override
	public void mapPersistable(Cursor cursor) {
		setCallId(cursor.getString(0));
		setChatWindowId(cursor.getLong(1));
		setHandle(cursor.getString(2));
		setNickname(cursor.getString(3));
		setOutGoing(cursor.getInt(4) == 1);
		setStartTime(cursor.getDouble(5));
		setDuration(cursor.getDouble(6));
		setReceived(cursor.getInt(7) == 1);
		setVideo(cursor.getInt(8) == 1);
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isOutGoing() {
		return outGoing;
	}

	public void setOutGoing(boolean outGoing) {
		this.outGoing = outGoing;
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

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	
	/**
	 * Orders by the time field inherited from ChatElement, not by startTime. Double.compare puts
	 * earlier times first and treats equal times as 0.
	 */
	@Override
	public int compareTo(RenvetoCall another) {
		return Double.compare(time, another.time);
	}

	public ChatWindow getChatWindow() {
		return chatWindow;
	}

	public void setChatWindow(ChatWindow chatWindow) {
		this.chatWindow = chatWindow;
	}


	

}
