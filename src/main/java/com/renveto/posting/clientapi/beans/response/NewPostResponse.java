/*
 * Adds to the base status and message a post id read from the post_id key; PostingAPIImpl decodes
 * both new-post and status-update results into it.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.BaseResponse;

public class NewPostResponse extends BaseResponse {

	@JsonProperty("post_id")
	private String postId;
	
	public NewPostResponse() {}
	
	public NewPostResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public NewPostResponse(String status, String message) {
		super(status, message);
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	@Override
	public String toString() {
		return "NewPostResponse [postId=" + postId + ", status=" + status
				+ ", message=" + message + "]";
	}

	
}
