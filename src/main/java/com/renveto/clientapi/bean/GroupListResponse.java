/*
 * Wraps the list of groups that the server returns under "group_jid_list", with each entry parsed
 * as a full GroupInfoResponse. The status and message come from BaseResponse.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class GroupListResponse extends BaseResponse {

	@JsonProperty(value = "group_jid_list")
	protected List<GroupInfoResponse> groupInfoResponse;


	public GroupListResponse() {
		super();
	}

	public GroupListResponse(String status, String message) {
		super(status, message);
	}

	public GroupListResponse(BaseResponse response) {
		super(response);
	}

	public List<GroupInfoResponse> getGroupInfoResponse() {
		return groupInfoResponse;
	}

	public void setGroupInfoResponse(List<GroupInfoResponse> groupInfoResponse) {
		this.groupInfoResponse = groupInfoResponse;
	}

	@Override
	public String toString() {
		// A null list prints as the word null inside the brackets, giving "GroupListResponse
		// [groupInfoResponse = [null] ]".
		return "GroupListResponse [groupInfoResponse = ["
				+ (groupInfoResponse != null ? Arrays.toString(groupInfoResponse.toArray()) : "null") + "] ]";
	}
}
