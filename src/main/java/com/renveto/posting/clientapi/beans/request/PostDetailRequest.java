/*
 * Names one post by post_id, which is sent with the inherited api_key and session_key.
 */
package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

/**
 * Body of posts/detail.
 */
public class PostDetailRequest extends UserRequest {

	@JsonProperty("post_id")
	private String postId;

	public void setPostId(String postId) {
		this.postId = postId;
	}
}
