/*
 * Reply to a time-sync request that holds the server's timestamp from "time_stamp" as an unparsed
 * string, next to the inherited status and message.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TimeSyncResponse  extends BaseResponse{
	@JsonProperty(value = "time_stamp")
	protected String timeStamp;
	
	public TimeSyncResponse() {
		super();
	}
	public TimeSyncResponse(String status, String message) {
		super(status, message);
	}
	public TimeSyncResponse(BaseResponse response) {
		super(response);
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	@Override
	public String toString() {
		return "TimeSyncResponse [timeStamp=" + timeStamp + ", status="
				+ status + ", message=" + message + "]";
	}

	
}
