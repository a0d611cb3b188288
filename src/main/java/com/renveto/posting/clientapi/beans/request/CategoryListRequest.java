package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

/**
 * Body of posts/categories: the sync_time of the last reply, so only changes since then come back.
 */
public class CategoryListRequest extends UserRequest {

	@JsonProperty("last_sync_time")
	private long lastSyncTime;

	public void setLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
}
