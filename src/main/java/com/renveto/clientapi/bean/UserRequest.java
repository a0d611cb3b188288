package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of an authenticated call: the api and session keys. userData is never sent; it rides
 * along with the request and comes back to the handler with the Response.
 */
public class UserRequest {

	@JsonProperty("api_key")
	protected String apiKey;

	@JsonProperty("session_key")
	protected String sessionKey;

	@JsonIgnore
	protected Object userData;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	@JsonIgnore
	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
}
