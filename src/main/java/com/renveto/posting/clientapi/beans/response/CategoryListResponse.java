/*
 * Response to the category request, adding a Categories payload and a sync_time value to the base
 * status and message.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.BaseResponse;

public class CategoryListResponse extends BaseResponse {

	private Categories categories;
	
	/**
	 * A primitive long, so it reads as 0 when the key is absent.
	 */
	@JsonProperty("sync_time")
	private long syncTime;
	
	public CategoryListResponse() {}
	
	/**
	 * Turns a plain BaseResponse into this type through the base constructor, leaving categories
	 * null and syncTime 0.
	 */
	public CategoryListResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public CategoryListResponse(String status, String message) {
		super(status, message);
	}

	public Categories getCategories() {
		return categories;
	}

	public void setCategories(Categories categories) {
		this.categories = categories;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	@Override
	public String toString() {
		return "CategoryListResponse [syncTime=" + syncTime + ", categories="
				+ categories + ", status=" + status + ", message=" + message
				+ "]";
	}
	
}
