/*
 * Names the poster by poster_id, sent with the inherited api_key and session_key; the value cannot
 * be read back.
 */
package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

/**
 * Body of posts/poster.
 */
public class PosterProfileRequest extends UserRequest {

	@JsonProperty("poster_id")
	private String posterId;

	public void setPosterId(String posterId) {
		this.posterId = posterId;
	}
}
