/*
 * Response to a post search: a list of PostFound entries plus a page_context string sent back with
 * the results.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.BaseResponse;

import java.util.List;

public class FindPostResponse extends BaseResponse {

	/**
	 * toString leaves this value out, so logged output shows only posts, status and message.
	 */
	@JsonProperty("page_context")
	private String pageContext;
	private List<PostFound> posts;
	
	public FindPostResponse() {}
	
	/**
	 * Wraps a plain BaseResponse, leaving posts and pageContext null.
	 */
	public FindPostResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public FindPostResponse(String status, String message) {
		super(status, message);
	}
	
	public String getPageContext() {
		return pageContext;
	}

	public void setPageContext(String pageContext) {
		this.pageContext = pageContext;
	}

	public List<PostFound> getPosts() {
		return posts;
	}

	public void setPosts(List<PostFound> posts) {
		this.posts = posts;
	}

	@Override
	public String toString() {
		return "FindPostResponse [posts=" + posts + ", status=" + status
				+ ", message=" + message + "]";
	}
}
