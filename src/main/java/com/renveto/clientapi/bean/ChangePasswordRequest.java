/*
 * Carries the current and the wanted password as old_password and desired_password, written from
 * the private fields together with the inherited api_key and session_key.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of change_password.
 */
public class ChangePasswordRequest extends UserRequest {

	@JsonProperty("old_password")
	private String oldPassword;

	@JsonProperty("desired_password")
	private String desiredPassword;

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public void setDesiredPassword(String desiredPassword) {
		this.desiredPassword = desiredPassword;
	}
}
