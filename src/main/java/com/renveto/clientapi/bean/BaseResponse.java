package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Common part of every reply: status ("000" on success), message, and the upgrade flag
 * (0 none, 1 upgrade available, 2 forced) with the version it names.
 */
public class BaseResponse {

	@JsonProperty("status")
	protected String status;

	@JsonProperty("message")
	protected String message;

	@JsonProperty("upgrade")
	protected int upgrade;

	@JsonProperty("version")
	protected String version;

	public BaseResponse() {
	}

	public BaseResponse(String status, String message) {
		this.status = status;
		this.message = message;
	}

	public BaseResponse(BaseResponse response) {
		this(response.getStatus(), response.getMessage());
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getUpgrade() {
		return upgrade;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "BaseResponse [status=" + status + ", message=" + message + "]";
	}
}
