/*
 * Maps one member of a group chat to and from a row of the group_participants table.
 * mapPersistable reads a cursor whose columns follow the SELECT_LIST order, and toContentValues
 * builds the row to write. Affiliation and role are stored as enum constant names, so a read
 * reverses a write through valueOf.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class GroupParticipants implements Persistable, Serializable {

	private static final long serialVersionUID = 2447655298372596692L;
	/**
	 * mapPersistable reads by position, so the order here must match its indexes 0 to 5.
	 * getSelectList returns this same array, so a caller that changes it changes it for every
	 * instance.
	 */
	private static final String[] SELECT_LIST = {
			"group_chat_window_id",
			"chat_window_id",
			"participant_jid",
			"affiliation", "role",
			"nickname" };

	public static final String[] getSelectList() {
		return SELECT_LIST;
	}

	/**
	 * Both ids start at 0. toContentValues treats a groupChatWindowId of 0 as unset and leaves
	 * that column out.
	 */
	private long chatWindowId, groupChatWindowId = 0;
	private String participantJid;
	private String nickname;

	public static enum Affiliations {
		Owner, Admin, Member, Outcast, None
	}

	public static enum Roles {
		Moderator, Participant, Visitor, None
	}

	private Roles role;
	private Affiliations affiliation;

	public GroupParticipants(){}
	public GroupParticipants(Roles role, Affiliations affiliation) {
		this.role = role;
		this.affiliation = affiliation;
	}
	
	public long getChatWindowId() {
		return chatWindowId;
	}

	public void setChatWindowId(long chatWindowId) {
		this.chatWindowId = chatWindowId;
	}

	public String getParticipantJid() {
		return participantJid;
	}

	public void setParticipantJid(String participantJid) {
		this.participantJid = participantJid;
	}

	public Affiliations getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(Affiliations affiliation) {
		this.affiliation = affiliation;
	}

	@Override
	public void mapPersistable(Cursor cv) {
		this.setGroupChatWindowId(cv.getLong(0));
		this.setChatWindowId(cv.getLong(1));
		this.setParticipantJid(cv.getString(2));
		// valueOf needs the exact constant name, such as "Owner". Any other text throws
		// IllegalArgumentException, and a null column throws NullPointerException.
		this.setAffiliation(Affiliations.valueOf(cv.getString(3)));
		this.setRole(Roles.valueOf(cv.getString(4)));
		this.setNickname(cv.getString(5));
	}
	@Override
	public ContentValues toContentValues() {
		return this.toContentValues(false);
	}

	@Override
	public ContentValues toContentValues(boolean insertPrimaryKey) {
		ContentValues cv = new ContentValues();
		cv.put("chat_window_id", this.getChatWindowId());
		cv.put("participant_jid", this.getParticipantJid());
		// Affiliation and role must be set before this call, because the no-argument constructor
		// leaves both null and toString would then throw.
		cv.put("affiliation", this.getAffiliation()
				.toString());
		cv.put("role", this.getRole().toString());
		cv.put("nickname", this.getNickname());
		
		// The key column is written only for a non-zero id. A participant with groupChatWindowId 0
		// produces five columns, and one with 7 produces six.
		if(this.getGroupChatWindowId() != 0)
			cv.put("group_chat_window_id", this.getGroupChatWindowId());
		return cv;
	}

	@Override
	public String getKeyColumnName() {
		return "group_chat_window_id";
	}

	@Override
	public String getTableName() {
		return "group_participants";
	}

	@Override
	public Object getId() {
		// This object keeps no id of its own: getId yields the Integer 0 whatever the state, and
		// setId leaves the object unchanged.
		return 0;
	}

	@Override
	public void setId(long id) {
	}

	public Roles getRole() {
		return role;
	}

	public void setRole(Roles role) {
		this.role = role;
	}
	
	/**
	 * Only the Owner affiliation counts here, so a participant whose affiliation is Admin gets
	 * false. A null affiliation throws.
	 */
	public boolean isAdmin(){
		return affiliation.equals(Affiliations.Owner);
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public long getGroupChatWindowId() {
		return groupChatWindowId;
	}

	public void setGroupChatWindowId(long groupChatWindowId) {
		this.groupChatWindowId = groupChatWindowId;
	}
}
