/*
 * Reply that adds the user's JID, read from the JSON key "user_jid", to the status and message it
 * inherits.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserPinResponse extends BaseResponse {

	@JsonProperty(value = "user_jid")
	protected String userJid;

	public UserPinResponse() {
		super();
	}

	public UserPinResponse(String status, String message) {
		super(status, message);
	}

	/**
	 * Takes over what BaseResponse's copy constructor copies from the given response; userJid
	 * stays null.
	 */
	public UserPinResponse(BaseResponse response) {
		super(response);
	}

	public String getUserJid() {
		return userJid;
	}

	public void setUserJid(String userJid) {
		this.userJid = userJid;
	}
}
