/*
 * Carries the result of a post search on top of the status and message from BaseResponse: the
 * matching posts, their cities and a page context. Gson fills the fields, reading the JSON key
 * page_context into pageContext and the other two fields by their own names.
 */
package com.synozo.android.beans;

import com.renveto.clientapi.bean.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyFindPostResponse extends BaseResponse {

	@SerializedName("page_context")
	private String pageContext;

	private List<PostCity> cities;

	private List<MyPostFound> posts;

	public MyFindPostResponse() {
		super();
	}

	public MyFindPostResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public MyFindPostResponse(String status, String message) {
		super(status, message);
	}

	public String getPageContext() {
		return pageContext;
	}

	public void setPageContext(String pageContext) {
		this.pageContext = pageContext;
	}

	public List<PostCity> getCities() {
		return cities;
	}

	public void setCities(List<PostCity> cities) {
		this.cities = cities;
	}

	public List<MyPostFound> getPosts() {
		return posts;
	}

	public void setPosts(List<MyPostFound> posts) {
		this.posts = posts;
	}

	@Override
	public String toString() {
		return "FindPostResponse [posts=" + posts + ", status=" + status
				+ ", message=" + message + "]";
	}

}
