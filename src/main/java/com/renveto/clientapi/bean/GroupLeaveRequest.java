/*
 * Names the group to leave by group_jid; the inherited api_key and session_key go with it.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of group/leave.
 */
public class GroupLeaveRequest extends UserRequest {

	@JsonProperty("group_jid")
	private String groupJid;

	public void setGroupJid(String groupJid) {
		this.groupJid = groupJid;
	}
}
