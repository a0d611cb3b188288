/*
 * Reply holding every broadcast list as BroadcastInfoResponse entries under broadcast_list. No
 * constructor creates the list, so it stays null when the key is absent.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class BroadcastListResponse extends BaseResponse {

    /**
     * The element type is the single-list reply, so code that reads one list can read each entry
     * the same way.
     */
    @JsonProperty("broadcast_list")
    protected List<BroadcastInfoResponse> broadcastInfoResponse;

    public BroadcastListResponse() {

    }

    public BroadcastListResponse(String status, String message) {
        super(status, message);
    }

    public BroadcastListResponse(BaseResponse baseResponse) {
        super(baseResponse);
    }

    public List<BroadcastInfoResponse> getBroadcastInfoResponse() {
        return broadcastInfoResponse;
    }

    public void setBroadcastInfoResponse(List<BroadcastInfoResponse> broadcastInfoResponse) {
        this.broadcastInfoResponse = broadcastInfoResponse;
    }

	@Override
	public String toString() {
		// Calls toArray on the list when broadcast_list is present. Without it the list
		// prints as null.
		return "BroadcastListResponse [broadcastInfoResponse = ["+Arrays.toString(broadcastInfoResponse == null ? null : broadcastInfoResponse.toArray())+"] ]";
	}

}
