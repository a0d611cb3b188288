/*
 * Builds the multipart form for sending a file to a user or a group. The content comes either from
 * an in-memory byte array, optionally named, or from the file set on FileInfo.
 */
package com.renveto.clientapi.bean;

import com.renveto.clientapi.util.ByteArrayResourceCustom;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;

public class UploadInfo extends FileInfo  {

	protected byte[] byteResource;
	
	private String fileName;
	
	protected boolean group;

	/**
	 * Package-private field holding the recipient, which is a user or a group JID depending on the
	 * group flag.
	 */
	String to;

	public byte[] getByteResource() {
		return byteResource;
	}

	/**
	 * Keeps a reference to the array itself rather than a copy.
	 */
	public void setByteResource(byte[] byteResource) {
		this.byteResource = byteResource;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns null when no bytes are set; otherwise it wraps the bytes and adds the file name only
	 * when one was given.
	 */
	public ByteArrayResourceCustom getByteArrayResource() {

		if (byteResource != null) {
			ByteArrayResourceCustom byteResource = new ByteArrayResourceCustom(this.byteResource);
			if (fileName != null) {
				byteResource.setFileName(fileName);
			}
			return byteResource;
		} else {
			return null;
		}
	}

	@Override
	public LinkedMultiValueMap<String, Object> toLinkedValueMap() {
		LinkedMultiValueMap<String, Object> valueMap = new LinkedMultiValueMap<String, Object>();
		// The group flag picks the form key: with group true and to set to some JID, the part goes
		// out as "to_group_jid", otherwise as "to".
		valueMap.add(group ? "to_group_jid" : "to", getTo());
		valueMap.add("session_key", getSessionKey());
		valueMap.add("api_key", getApiKey());
		// Bytes take priority, and the file on disk is used only when no byte array was set.
		valueMap.add("file", byteResource == null ? new FileSystemResource(getFile()) : getByteArrayResource());
		return valueMap;
	}

}
