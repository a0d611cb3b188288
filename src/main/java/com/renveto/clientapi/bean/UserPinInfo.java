package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of resend_pin (and of a pin check).
 */
public class UserPinInfo extends UserRequest {

	@JsonProperty("pin")
	private String pin;

	public void setPin(String pin) {
		this.pin = pin;
	}
}
