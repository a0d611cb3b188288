/*
 * Carries the new group's jid, name and member set, written as group_jid, group_name and
 * group_members with the inherited keys.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Body of group/create.
 */
public class GroupCreateRequest extends UserRequest {

	@JsonProperty("group_jid")
	private String groupJid;

	@JsonProperty("group_name")
	private String groupName;

	/**
	 * A Set, so a jid added twice goes out once; Jackson writes it as a JSON array.
	 */
	@JsonProperty("group_members")
	private Set<String> groupMembers;

	public void setGroupJid(String groupJid) {
		this.groupJid = groupJid;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupMembers(Set<String> groupMembers) {
		this.groupMembers = groupMembers;
	}
}
