package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of group_members in a group reply: the member's jid and role (owner, admin or
 * participant).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupMembers {

	@JsonProperty("user_jid")
	private String userJid;

	@JsonProperty("role")
	private String role;

	public String getUserJid() {
		return userJid;
	}

	public String getRole() {
		return role;
	}

	@Override
	public String toString() {
		return "{ userJid = " + userJid + ", role = " + role + "}";
	}
}
