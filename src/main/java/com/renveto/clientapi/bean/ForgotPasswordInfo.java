/*
 * Sends only the username with the inherited api_key and session_key; there is no getter, so the
 * value cannot be read back.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of user/forgot.
 */
public class ForgotPasswordInfo extends UserRequest {

	@JsonProperty("username")
	private String username;

	public void setUsername(String username) {
		this.username = username;
	}
}
