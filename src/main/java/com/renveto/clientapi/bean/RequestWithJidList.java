package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of get_profile and block_contact: a list of user jids.
 */
public class RequestWithJidList extends UserRequest {

	@JsonProperty("jids")
	private List<String> jids;

	public void setJids(List<String> jids) {
		this.jids = jids;
	}
}
