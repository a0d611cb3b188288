/*
 * Request naming a broadcast list by list_jid and the JIDs to take out of it under user_jid. The
 * Java names differ from the JSON keys, so the @JsonProperty values are what gets sent.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastRemoveRequest extends UserRequest {

    @JsonProperty("list_jid")
    protected String broadcastJid;

    @JsonProperty("user_jid")
    protected Set<String> userJid;


    public String getBroadcastJid() {
        return broadcastJid;
    }

    public void setBroadcastJid(String broadcastJid) {
        this.broadcastJid = broadcastJid;
    }

    public Set<String> getUserJid() {
        return userJid;
    }

    public void setUserJid(Set<String> userJid) {
        this.userJid = userJid;
    }

	/**
	 * userJid must be non-null here, because toArray is called on it directly.
	 */
	@Override
	public String toString() {
		return "BroadcastRemoveRequest [broadcastJid= " + broadcastJid
				+ ", userJid= ["+Arrays.toString(userJid.toArray())+"] ]";
	}

}
