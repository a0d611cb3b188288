package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of user/verify_before_deletion and user/delete: the password, or the Facebook user id,
 * that proves the account.
 */
public class DeleteUserRequest extends UserRequest {

	@JsonProperty("username")
	private String username;

	@JsonProperty("password")
	private String password;

	@JsonProperty("user_jid")
	private String userJid;

	@JsonProperty("fb_user_id")
	private String fbUserId;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserJid(String userJid) {
		this.userJid = userJid;
	}

	public void setFbUserId(String fbUserId) {
		this.fbUserId = fbUserId;
	}
}
