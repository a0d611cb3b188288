/*
 * Gathers the form fields for uploading post images: raw image bytes with optional file names,
 * image URLs, a post id and the index of the default image. toLinkedValueMap flattens these into a
 * multi-value map keyed by form field names, wrapping each byte array through
 * getByteArrayResources so several files and URLs can share one key each.
 */
package com.renveto.posting.clientapi.beans.request;

import com.renveto.clientapi.bean.FormInfo;
import com.renveto.clientapi.bean.UserRequest;
import com.renveto.clientapi.util.ByteArrayResourceCustom;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.LinkedMultiValueMap;

public class UploadPostImagesRequest extends UserRequest implements FormInfo {

	protected List<byte[]> byteResources;
	protected List<String> posterURLs;
	private String[] fileNames;
	/**
	 * Sent as default_poster_index and is 0 when never set.
	 */
	protected int defaultIndex;
	private String postId;
	

	public List<byte[]> getByteResources() {
		return byteResources;
	}

	public void setByteResources(List<byte[]> byteResources) {
		this.byteResources = byteResources;
	}
	
	public int getDefaultIndex() {
		return defaultIndex;
	}

	public void setDefaultIndex(int defaultIndex) {
		this.defaultIndex = defaultIndex;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getPostId() {
		return postId;
	}

	public List<String> getPosterURLs() {
		return posterURLs;
	}

	public void setPosterURLs(List<String> posterURLs) {
		this.posterURLs = posterURLs;
	}

	/**
	 * Creates the list on first use, so callers need no prior setPosterURLs call.
	 */
	public void addPosterURL(String posterURL) {
		if(this.posterURLs==null)
			this.posterURLs = new ArrayList<String>();
		this.posterURLs.add(posterURL);
	}

	public String[] getFileNames() {
		return fileNames;
	}

	public void setFileNames(String[] fileNames) {
		this.fileNames = fileNames;
	}

	/**
	 * Names pair with byte arrays by position: three byte arrays with two names leave the third
	 * unnamed. Returns null, not an empty list, when there are no bytes.
	 */
	public List<ByteArrayResourceCustom> getByteArrayResources() {
		List<ByteArrayResourceCustom> byteResources = new ArrayList<ByteArrayResourceCustom>();
		if(this.byteResources!=null && !this.byteResources.isEmpty()) {
			for(int i = 0 ; i < this.byteResources.size() ; i++) {
				ByteArrayResourceCustom custom = new ByteArrayResourceCustom(this.byteResources.get(i));
				if(fileNames!=null && fileNames.length > i) {
					custom.setFileName(fileNames[i]);
				}
				byteResources.add(custom);
			}
			return byteResources;
		}
		return null;
	}

	@Override
	public LinkedMultiValueMap<String, Object> toLinkedValueMap() {
		LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
		// Session and API keys come from UserRequest; a null postId is still added under post_id.
		map.add("session_key", getSessionKey());
		map.add("api_key", getApiKey());
		map.add("post_id", postId);
		map.add("default_poster_index", String.valueOf(defaultIndex));
		// This guard is needed because getByteArrayResources returns null for a null or empty
		// list, and the loop would fail on it.
		if(byteResources!=null && byteResources.size() > 0) { 
			for(ByteArrayResourceCustom res : getByteArrayResources())
				map.add("files", res);
		}
		if(posterURLs!=null && !posterURLs.isEmpty())
		{
			for (String posterURL : posterURLs) {
				map.add("urls",posterURL);
			}
		}
		return map;
	}

	
}
