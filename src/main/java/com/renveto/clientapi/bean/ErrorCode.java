package com.renveto.clientapi.bean;

/**
 * A status code with a short title and a detail text, as listed in ErrorCodes.
 */
public class ErrorCode {

	private String errorCode;
	private String errorMessage;
	private String errorDetail;

	public ErrorCode(String errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	@Override
	public String toString() {
		return "ErrorCode [errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", errorDetail=" + errorDetail + "]";
	}
}
