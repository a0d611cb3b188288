package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of update_number. account_id stays null unless the number is set for another account.
 */
public class UpdateNumberRequest extends UserRequest {

	@JsonProperty("number")
	private String number;

	@JsonProperty("account_id")
	private String accountId;

	public void setNumber(String number) {
		this.number = number;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
