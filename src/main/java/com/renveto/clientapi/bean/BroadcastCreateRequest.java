/*
 * Request naming a new broadcast list and its member JIDs, written as list_name and
 * broadcast_members. @JsonIgnoreProperties skips unknown keys when the request is read from JSON.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastCreateRequest extends UserRequest {

    @JsonProperty("list_name")
    String listName;

    /**
     * A Set, so a member given twice is sent once.
     */
    @JsonProperty("broadcast_members")
    Set<String> broadcastMembers;

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public Set<String> getBroadcastMembers() {
        return broadcastMembers;
    }

    public void setBroadcastMembers(Set<String> broadcastMembers) {
        this.broadcastMembers = broadcastMembers;
    }

	/**
	 * broadcastMembers must be set before this runs, because toArray is called on it without a
	 * null check.
	 */
	@Override
	public String toString() {
		return "BroadcastCreateRequest [listName=" + listName
				+ ", broadcastMembers= [" + Arrays.toString(broadcastMembers.toArray()) + "] ]";
	}

}
