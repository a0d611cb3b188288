/*
 * Response carrying a single PostFound under the post key; when built from a BaseResponse or from
 * a status and message alone, post stays null.
 */
package com.renveto.posting.clientapi.beans.response;

import com.renveto.clientapi.bean.BaseResponse;

public class PostDetailResponse extends BaseResponse {
	
	private PostFound post;
	
	public PostDetailResponse() {}
	
	public PostDetailResponse(String status, String message) {
		super(status, message);
	}
	
	public PostDetailResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public PostFound getPost() {
		return post;
	}
	
	public void setPost(PostFound post) {
		this.post = post;
	}

	@Override
	public String toString() {
		return "PostDetailResponse [post=" + post + ", status=" + status
				+ ", message=" + message + "]";
	}
}
