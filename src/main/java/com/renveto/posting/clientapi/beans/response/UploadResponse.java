/*
 * Response to a poster upload, holding the URLs of the stored files read from file_urls alongside
 * the base status and message.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.BaseResponse;

import java.util.List;

public class UploadResponse extends BaseResponse {

	/**
	 * Null when the key is missing; otherwise the list keeps the order of the JSON array.
	 */
	@JsonProperty("file_urls")
	private List<String> fileUrls;
	
	public UploadResponse() {}
	
	public UploadResponse(String status, String message) {
		super(status, message);
	}
	
	/**
	 * Wraps a plain BaseResponse, leaving fileUrls null.
	 */
	public UploadResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public List<String> getFileUrls() {
		return fileUrls;
	}

	public void setFileUrls(List<String> fileUrls) {
		this.fileUrls = fileUrls;
	}

	@Override
	public String toString() {
		return "UploadResponse [fileUrls=" + fileUrls + ", status=" + status
				+ ", message=" + message + "]";
	}

	
}
