package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Body of invite: the user names and the phone numbers to invite.
 */
public class InviteUser extends UserRequest {

	@JsonProperty("usernames")
	private Set<String> usernames;

	@JsonProperty("numbers")
	private Set<String> numbers;

	public void setUsernames(Set<String> usernames) {
		this.usernames = usernames;
	}

	public void setNumbers(Set<String> numbers) {
		this.numbers = numbers;
	}
}
