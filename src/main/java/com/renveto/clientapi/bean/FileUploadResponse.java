package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to upload and upload_group_media: the link of the stored file.
 */
public class FileUploadResponse extends BaseResponse {

	@JsonProperty("url")
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "FileUploadResponse [url=" + url + ", status=" + status + ", message=" + message + "]";
	}
}
