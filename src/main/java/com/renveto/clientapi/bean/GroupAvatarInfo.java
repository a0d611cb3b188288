/*
 * Multipart upload of a group avatar that sends a full-size image, a small image and the group
 * JID. It reuses FileInfo's file, session key and API key but builds its own form map.
 */
package com.renveto.clientapi.bean;

import java.io.File;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;

public class GroupAvatarInfo extends FileInfo {

	protected String groupJid;

	protected File smallFile;

	public File getSmallFile() {
		return smallFile;
	}

	public void setSmallFile(File smallFile) {
		this.smallFile = smallFile;
	}

	public String getGroupJid() {
		return groupJid;
	}

	public void setGroupJid(String groupJid) {
		this.groupJid = groupJid;
	}

	@Override
	public LinkedMultiValueMap<String, Object> toLinkedValueMap() {
		// Builds the form here instead of extending the parent's map, so all five parts are listed
		// in this one place; LinkedMultiValueMap keeps them in the order they are added.
		LinkedMultiValueMap<String, Object> valueMap = new LinkedMultiValueMap<String, Object>();
		valueMap.add("session_key", getSessionKey());
		valueMap.add("api_key", getApiKey());
		valueMap.add("file", new FileSystemResource(getFile()));
		// falls back to the full-size file when no small file was set
		valueMap.add("small_file", new FileSystemResource(getSmallFile() != null ? getSmallFile() : getFile()));
		// Added as given; when groupJid was never set, the value in the map is null.
		valueMap.add("group_jid", getGroupJid());
		return valueMap;
	}

}
