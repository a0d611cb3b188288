/*
 * Request carrying a broadcast list's JID with its new name and member set. It has the create
 * request's two fields plus list_jid. No @JsonInclude is set here, so whether null fields are
 * written is left to the mapper.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastUpdateRequest extends UserRequest {

    @JsonProperty("list_jid")
    protected String broadcastJid;

    @JsonProperty("list_name")
    String listName;


    /**
     * A Set, so a JID listed twice is sent once.
     */
    @JsonProperty("broadcast_members")
    Set<String> broadcastMembers;

    public String getBroadcastJid() {
        return broadcastJid;
    }

    public void setBroadcastJid(String broadcastJid) {
        this.broadcastJid = broadcastJid;
    }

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
	 * broadcastMembers must be set before calling, since toArray is called on it directly.
	 * broadcastJid is not printed.
	 */
	@Override
	public String toString() {
		return "BroadcastCreateRequest [listName=" + listName
				+ ", broadcastMembers= ["+Arrays.toString(broadcastMembers.toArray())+"] ]";
	}

}
