/*
 * Contract for any request that can be sent as a multipart form carrying an API key and a session
 * key.
 */
package com.renveto.clientapi.bean;

import org.springframework.util.LinkedMultiValueMap;

public interface FormInfo {

	public abstract String getApiKey();

	public abstract String getSessionKey();

	public abstract LinkedMultiValueMap<String, Object> toLinkedValueMap();

}
