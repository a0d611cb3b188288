package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

/**
 * Body of posts/react (action seen, flag or like) and posts/update_status (delist or repost).
 */
public class PostReactRequest extends UserRequest {

	@JsonProperty("post_id")
	private String postId;

	@JsonProperty("action")
	private String action;

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
