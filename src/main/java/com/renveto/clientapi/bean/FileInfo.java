/*
 * Turns an authenticated file upload into a multipart form map with three parts: the session key,
 * the API key and the file. Subclasses replace toLinkedValueMap to add parts of their own.
 */
package com.renveto.clientapi.bean;

import java.io.File;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;

public class FileInfo extends UserRequest implements FormInfo {

	protected File file;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public LinkedMultiValueMap<String, Object> toLinkedValueMap() {
		LinkedMultiValueMap<String, Object> valueMap = new LinkedMultiValueMap<String, Object>();
		valueMap.add("session_key", getSessionKey());
		valueMap.add("api_key", getApiKey());
		// FileSystemResource only wraps the path, so the file is read when the form is written
		// out.
		valueMap.add("file", new FileSystemResource(getFile()));
		return valueMap;
	}
}
